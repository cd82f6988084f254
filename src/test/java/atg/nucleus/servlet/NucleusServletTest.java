/*
 * Tests NucleusServlet outside bundled mode. init refuses with the licence message, so most tests
 * call initSystemNucleus directly. servlet presets the shared context and records each instance.
 * start adds the stubs/config path plus any name and value pairs as init parameters. stop destroys
 * every recorded servlet, so the global Nucleus is gone between tests. All tests share mContext,
 * and its log lines collect in mLog.
 */
package atg.nucleus.servlet;

import static org.junit.Assert.*;

import atg.nucleus.DynamoEnv;
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHandler;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** NucleusServlet outside the bundled-application mode, behind the licence check. */
public class NucleusServletTest {
    static final String HANDLER = "/atg/dynamo/servlet/dafpipeline/DynamoHandler";

    StringBuilder mLog = new StringBuilder();
    MockServletContext mContext = new MockServletContext() {
        public void log(String pMessage) {
            mLog.append(pMessage).append('\n');
        }
    };
    List<NucleusServlet> mServlets = new ArrayList<NucleusServlet>();

    /** A servlet whose context is set as init sets it once the licence check has passed. */
    NucleusServlet servlet() {
        NucleusServlet servlet = new NucleusServlet();
        servlet.mServletContext = mContext;
        mServlets.add(servlet);
        return servlet;
    }

    /**
     * Parameters come in name and value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. A configPath pair replaces the default set just above it.
     */
    NucleusServlet start(String... pParameters) throws ServletException {
        MockServletConfig config = new MockServletConfig(mContext);
        config.addInitParameter("configPath", new File("stubs/config").getAbsolutePath());
        for (int i = 0; i < pParameters.length; i += 2)
            config.addInitParameter(pParameters[i], pParameters[i + 1]);
        NucleusServlet servlet = servlet();
        servlet.initSystemNucleus(config);
        return servlet;
    }

    @After
    public void stop() {
        for (NucleusServlet servlet : mServlets)
            servlet.destroy();
    }

    @Test
    public void initRefusesWithTheLicenceMessage() {
        NucleusServlet servlet = new NucleusServlet();
        try {
            servlet.init(new MockServletConfig(mContext));
            fail();
        } catch (ServletException expected) {
            assertEquals(Nucleus.getLicenseFailureException().getMessage(), expected.getMessage());
        }
        // A refused init leaves the servlet without a context and starts no container.
        assertNull(servlet.getServletContext());
        assertNull(Nucleus.getGlobalNucleus());
    }

    @Test
    public void systemNucleusStartsOnceAndIsShared() throws Exception {
        // The configPath value {test.stubs}/config is expanded from the context attribute. The
        // context init parameter test.env.name must be copied into DynamoEnv.
        mContext.addInitParameter("test.env.name", "from context");
        mContext.setAttribute("test.stubs", new File("stubs").getAbsolutePath());
        start("configPath", "{test.stubs}/config");
        Nucleus nucleus = Nucleus.getGlobalNucleus();
        assertSame(nucleus, mContext.getAttribute("atg.nucleus"));
        assertEquals(HANDLER, mContext.getAttribute(NucleusServlet.START_REQUEST_SERVLET_NAME));
        assertTrue(mContext.getAttribute("atg.servlet.startRequestServlet") instanceof DynamoHandler);
        assertEquals("from context", DynamoEnv.getProperty("test.env.name"));
        // Start-up also appends its own package to the system protocol-handler list.
        assertTrue(System.getProperty("java.protocol.handler.pkgs").contains("atg.net.www.protocol"));
        // The first start holds one reference. A second start reuses the same Nucleus and adds
        // another.
        assertEquals(1, nucleus.getReferenceCount());

        start();
        assertSame(nucleus, Nucleus.getGlobalNucleus());
        assertEquals(2, nucleus.getReferenceCount());
    }

    @Test
    public void webappModulesGetALocalNucleus() throws Exception {
        // A temporary root holds Shop/Web/config with one component, and atg.dynamo.root points at
        // it. Listing Shop.Web in atg.webapp.modules then makes start-up build a separate Nucleus
        // from that config for this webapp.
        File root = Files.createTempDirectory("root").toFile();
        File config = new File(root, "Shop/Web/config/shop");
        config.mkdirs();
        FileWriter out = new FileWriter(new File(config, "Cart.properties"));
        out.write("$class=java.util.ArrayList\n");
        out.close();
        DynamoEnv.setProperty("atg.dynamo.root", root.getPath());
        mContext.addInitParameter("atg.webapp.modules", "Shop.Web");
        mContext.setServletContextName("shop");

        NucleusServlet servlet = start();
        Nucleus global = Nucleus.getGlobalNucleus();
        Nucleus local = (Nucleus) mContext.getAttribute("atg.nucleus");
        // The local Nucleus becomes the context's atg.nucleus and resolves /shop/Cart, which the
        // global one cannot. For the pipeline handler it returns the global one's instance.
        assertNotSame(global, local);
        assertSame(servlet.mLocalNucleus, local);
        assertEquals(new File(root, "Shop/Web/config").getPath(), servlet.getWebAppConfigPath());
        assertNotNull(local.resolveName("/shop/Cart"));
        assertNull(global.resolveName("/shop/Cart"));
        assertSame(global.resolveName(HANDLER), local.resolveName(HANDLER));
    }

    @Test
    public void componentBrowserNamesTheComponent() throws Exception {
        NucleusServlet servlet = start();
        // The path info names a component, and its page must contain that component's class name;
        // an unknown name gets 404.
        MockHttpServletRequest request = new MockHttpServletRequest(mContext, "GET", "/dyn/nucleus" + HANDLER);
        request.setPathInfo(HANDLER);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertTrue(response.getContentAsString().contains(DynamoHandler.class.getName()));

        request.setPathInfo("/no/such/Component");
        response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals(404, response.getStatus());
    }

    @Test
    public void servicePagesWithoutContainerOrBrowser() throws Exception {
        // Without a started container the page shows one bundle message. With
        // enableComponentBrowser false it shows another.
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet().service(new MockHttpServletRequest(), response);
        assertTrue(response.getContentAsString().contains(NucleusServletResourceBundle.getString("NucleusServlet.57")));

        NucleusServlet servlet = start("enableComponentBrowser", "false");
        response = new MockHttpServletResponse();
        servlet.service(new MockHttpServletRequest(), response);
        assertTrue(response.getContentAsString().contains(NucleusServletResourceBundle.getString("NucleusServlet.62")));
    }

    @Test
    public void runtimeExceptionIsRethrown() throws Exception {
        NucleusServlet servlet = servlet();
        // A null response makes service throw NullPointerException. In debug mode the servlet logs
        // a bundle message and the exception still reaches the caller.
        servlet.setDebugMode(true);
        try {
            servlet.service(new MockHttpServletRequest(), null);
            fail();
        } catch (NullPointerException expected) {
        }
        assertTrue(mLog.toString().contains(NucleusServletResourceBundle.getString("NucleusServlet.65")));
    }

    @Test
    public void lastDestroyStopsTheContainer() throws Exception {
        NucleusServlet first = start();
        NucleusServlet second = start();
        Nucleus nucleus = Nucleus.getGlobalNucleus();
        // A second destroy on the same servlet releases nothing more. The container stays up until
        // its last holder is destroyed, and then the global Nucleus is cleared.
        first.destroy();
        first.destroy();
        assertEquals(1, nucleus.getReferenceCount());
        assertSame(nucleus, Nucleus.getGlobalNucleus());
        second.destroy();
        assertEquals(0, nucleus.getReferenceCount());
        assertNull(Nucleus.getGlobalNucleus());
    }

    @Test
    public void badInitValueFailsTheStart() {
        try {
            // The value maybe for debugMode fails the start with a bundle message and leaves no
            // global Nucleus.
            start("debugMode", "maybe");
            fail();
        } catch (ServletException expected) {
            assertEquals(NucleusServletResourceBundle.getString("NucleusServlet.85"), expected.getMessage());
        }
        assertNull(Nucleus.getGlobalNucleus());
    }

    @Test
    public void placeholdersExpandUpToTheFirstUnknownName() {
        // The system property wins over a context attribute of the same name. Expansion stops at
        // the first name found in neither, so {test.home}/{test.app}/{test.unknown}/{test.app}
        // becomes /srv/app/{test.unknown}/{test.app}, leaving the later known name unexpanded.
        System.setProperty("test.home", "/srv");
        mContext.setAttribute("test.home", "/ignored");
        mContext.setAttribute("test.app", "app");
        assertEquals("/srv/app/{test.unknown}/{test.app}",
                servlet().replaceVariables(null, "{test.home}/{test.app}/{test.unknown}/{test.app}"));
    }

    @Test
    public void namingPackagesAreAppendedOnce() {
        // The protocol list is joined with | and the naming list with :, and the second call adds
        // nothing, so each package appears once.
        System.setProperty("java.protocol.handler.pkgs", "com.x");
        System.setProperty("java.naming.factory.url.pkgs", "com.y");
        NucleusServlet.addNamingFactoriesAndProtocolHandlers();
        NucleusServlet.addNamingFactoriesAndProtocolHandlers();
        assertEquals("com.x|atg.net.www.protocol", System.getProperty("java.protocol.handler.pkgs"));
        assertEquals("com.y:atg.jndi.url", System.getProperty("java.naming.factory.url.pkgs"));
    }
}
