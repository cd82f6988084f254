/*
 * Tests the bundled-application start-up of NucleusServlet on throwaway bootstrap webapps. layout
 * writes a dynamo.env and one manifest per module into a new temporary folder. context wraps a
 * folder in a mock ServletContext that logs into mLog, and servlet makes NucleusServlet instances
 * with the context preset and records them so stop can destroy each one. Most paths end at the
 * licence check, so getting LICENCE back from failure shows that module resolution and every
 * earlier step succeeded. The nested initializer and JNDI classes are created by name inside the
 * code under test, so they report through static fields.
 */
package atg.nucleus.servlet;

import static org.junit.Assert.*;

import atg.applauncher.AppLauncher;
import atg.applauncher.initializer.Initializer;
import atg.dtm.StaticTransactionManagerWrapper;
import atg.nucleus.DynamoEnv;
import atg.nucleus.Nucleus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** NucleusServlet in the bundled-application mode, on a bootstrap layout built in a temporary folder. */
public class BigEarNucleusTest {
    /**
     * Taken from Nucleus itself, so it matches whatever the licence check throws.
     */
    static final String LICENCE = Nucleus.getLicenseFailureException().getMessage();
    /**
     * Filled by the Initializer classes in the order they run, and cleared before each round that
     * reads it.
     */
    static List<String> sInitialized = new ArrayList<String>();
    /**
     * Returned for java:/TransactionManager once set; while null, that lookup fails like any other
     * name.
     */
    static TransactionManager sBound;

    public static class First implements Initializer {
        public void initialize() { sInitialized.add("First"); }
    }

    public static class Second implements Initializer {
        public void initialize() { sInitialized.add("Second"); }
    }

    public static class Failing implements Initializer {
        public void initialize() { throw new IllegalStateException(); }
    }

    /** A JNDI factory whose context holds only what the test binds. */
    public static class TestContextFactory implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> pEnvironment) {
            // The proxy answers every Context method. A lookup of the transaction manager name
            // returns sBound when it is set, any other lookup throws NameNotFoundException naming
            // what was asked for, and all other methods return null.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
                    (pProxy, pMethod, pArgs) -> {
                        if (pMethod.getName().equals("lookup") && "java:/TransactionManager".equals(pArgs[0])
                                && sBound != null)
                            return sBound;
                        if (pMethod.getName().equals("lookup"))
                            throw new NameNotFoundException(String.valueOf(pArgs[0]));
                        return null;
                    });
        }
    }

    StringBuilder mLog = new StringBuilder();
    File mRoot;
    List<NucleusServlet> mServlets = new ArrayList<NucleusServlet>();

    /** A context on a folder, reporting Tomcat as its server. */
    MockServletContext context(File pRoot) {
        // A null root gives an empty base path, so the context has no real folder behind it.
        // Otherwise resources resolve under file:<root> through FileSystemResourceLoader.
        return new MockServletContext(pRoot == null ? "" : "file:" + pRoot.getPath(), new FileSystemResourceLoader()) {
            public String getServerInfo() {
                return "Apache Tomcat/7.0.47";
            }

            public void log(String pMessage) {
                mLog.append(pMessage).append('\n');
            }
        };
    }

    /** A bootstrap webapp with this dynamo.env and these modules under WEB-INF/ATG-INF. */
    File layout(String pDynamoEnv, String... pModules) throws Exception {
        // Each call makes a new folder and repoints mRoot, so write always targets the most recent
        // layout while earlier File references stay valid.
        mRoot = Files.createTempDirectory("boot").toFile();
        // A null pDynamoEnv leaves no dynamo.env at all. Otherwise use-install is written false
        // first, and a later line can switch it back on, as installModulesWhenUseInstallIsSet
        // does.
        if (pDynamoEnv != null)
            write("WEB-INF/ATG-INF/dynamo.env", "atg.dynamo.use-install=false\n" + pDynamoEnv);
        for (String module : pModules)
            write("WEB-INF/ATG-INF/" + module.replace('.', '/') + "/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
        return mRoot;
    }

    void write(String pPath, String pText) throws Exception {
        File file = new File(mRoot, pPath);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(pText);
        out.close();
    }

    /**
     * Presets mServletContext as init would and records the servlet for stop, so tests can call
     * start-up steps directly.
     */
    NucleusServlet servlet(MockServletContext pContext) {
        NucleusServlet servlet = new NucleusServlet();
        servlet.mServletContext = pContext;
        mServlets.add(servlet);
        return servlet;
    }

    /**
     * Returns the message of the expected ServletException. A normal return hits fail(), which
     * throws, so the trailing null is never returned.
     */
    String failure(MockServletContext pContext) {
        try {
            servlet(pContext).initBigEarNucleus(new MockServletConfig(pContext));
            fail();
        } catch (ServletException expected) {
            return expected.getMessage();
        }
        return null;
    }

    @After
    public void stop() {
        for (NucleusServlet servlet : mServlets)
            servlet.destroy();
    }

    @Test
    public void modulesAreLaunchedUpToTheLicenceCheck() throws Exception {
        // The module list has an empty entry between its commas, and reaching the licence check
        // shows that entry does not stop start-up. DafEar.Tomcat is laid out as well because
        // start-up needs it even when dynamo.env does not list it, as missingModuleIsNamed shows.
        MockServletContext context = context(layout("atg.dynamo.modules=Shop.Web,,Shop.Admin\n",
                "Shop.Web", "Shop.Admin", "DafEar.Tomcat"));
        // atg.dynamo.home makes start-up print where the home folder came from. Standard output is
        // captured to check that line, and both the stream and the property are restored in
        // finally.
        System.setProperty("atg.dynamo.home", "/opt/home");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(LICENCE, failure(context));
        } finally {
            System.setOut(stdout);
            System.clearProperty("atg.dynamo.home");
        }
        assertTrue(printed.toString(), printed.toString().contains("system property atg.dynamo.home "));
        // No {0} in the output means the printed message had its placeholder filled.
        assertFalse(printed.toString().contains("{0}"));
        // Start-up publishes the first pipeline servlet's name on the context before the licence
        // check stops it.
        assertEquals("/atg/dynamo/servlet/dafpipeline/DynamoHandler",
                context.getAttribute(NucleusServlet.START_REQUEST_SERVLET_NAME));
    }

    @Test
    public void missingModuleIsNamed() throws Exception {
        MockServletContext context = context(layout("atg.dynamo.modules=Shop.Web\n", "Shop.Web"));
        // Without DafEar.Tomcat in the layout, the failure message ends by naming that module.
        assertTrue(failure(context).endsWith("Module DafEar.Tomcat was not found"));
    }

    @Test
    public void installModulesWhenUseInstallIsSet() throws Exception {
        // This first layout has no dynamo.env and serves only as the install tree. The second
        // turns use-install on and points atg.dynamo.root at the first one's ATG-INF folder, so
        // modules come from there.
        File install = layout(null, "Shop.Web", "DafEar.Tomcat");
        MockServletContext context = context(layout("atg.dynamo.modules=Shop.Web\natg.dynamo.use-install=true\n"
                + "atg.dynamo.root=" + new File(install, "WEB-INF/ATG-INF").getPath() + "\n"));
        assertEquals(LICENCE, failure(context));
    }

    @Test
    public void bootstrapContextIsLookedUpByName() throws Exception {
        MockServletContext context = context(null);
        // A context with no real folder and no bootstrap context name fails with
        // MSG_NO_SERVLET_CONTEXT.
        assertEquals(NucleusServlet.MSG_NO_SERVLET_CONTEXT, failure(context));

        // Naming the bootstrap context in an init parameter makes start-up fetch that context and
        // read its modules from it.
        context.addInitParameter(NucleusServlet.BOOTSTRAP_WAR_CONTEXT_NAME_PARAM, "/boot");
        context.registerContext("/boot", context(layout("atg.dynamo.modules=Shop.Web\n", "Shop.Web", "DafEar.Tomcat")));
        assertEquals(LICENCE, failure(context));

        // Only /dyn is registered here, and its layout has no dynamo.env; initBigEarNucleus then
        // returns false rather than throwing.
        MockServletContext plain = context(null);
        plain.registerContext("/dyn", context(layout(null)));
        assertFalse(servlet(plain).initBigEarNucleus(new MockServletConfig(plain)));
    }

    @Test
    public void runningContainerIsReused() throws Exception {
        MockServletContext context = context(null);
        MockServletConfig config = new MockServletConfig(context);
        config.addInitParameter("configPath", new File("stubs/config").getAbsolutePath());
        // A container is started the non-bundled way first, so the bundled call below must attach
        // to it rather than start another.
        servlet(context).initSystemNucleus(config);
        Nucleus nucleus = Nucleus.getGlobalNucleus();

        MockServletContext other = context(null);
        assertTrue(servlet(other).initBigEarNucleus(new MockServletConfig(other)));
        // Attaching publishes the running Nucleus on the new context and adds a second reference,
        // which the destroys in stop release.
        assertSame(nucleus, other.getAttribute("atg.nucleus"));
        assertEquals(2, nucleus.getReferenceCount());
    }

    @Test
    public void dataDirIsCreatedWithConfigLayers() throws Exception {
        // Used only for a new empty folder; with no dynamo.env, it serves as the data folder.
        File dataDir = layout(null);
        // The server name picks the second home, servers/s1/, which gets the same folders and its
        // own CONFIG.properties.
        DynamoEnv.setProperty("atg.dynamo.server.name", "s1");
        servlet(context(null)).createDataDirDirs(dataDir);
        // The empty prefix checks the data folder itself and the second checks servers/s1/. Each
        // must hold the four folders and a CONFIG.properties with defaultForUpdates=true.
        for (String home : new String[] { "", "servers/s1/" }) {
            for (String dir : new String[] { "localconfig", "logs/archives", "pagebuild", "data" })
                assertTrue(home + dir, new File(dataDir, home + dir).isDirectory());
            Properties config = new Properties();
            FileInputStream in = new FileInputStream(new File(dataDir, home + "localconfig/CONFIG.properties"));
            config.load(in);
            in.close();
            assertEquals("true", config.getProperty("defaultForUpdates"));
            // The top-level name is one bundle message. The server-level name is another message
            // with the server name appended, here s1.
            assertEquals(home.isEmpty() ? NucleusServletResourceBundle.getString("NucleusServlet.209")
                    : NucleusServletResourceBundle.getString("NucleusServlet.212") + "s1", config.getProperty("name"));
        }
    }

    @Test
    public void initializersRunInOrderUntilOneFails() throws Exception {
        layout(null);
        // Initializer class names follow ATG-Nucleus-Initializer, separated by spaces. The class
        // name plus $First is the binary name of the nested class First.
        String initializers = "Manifest-Version: 1.0\nATG-Nucleus-Initializer: " + getClass().getName();
        // A runs First then Second, B's first initializer throws before its First, and C names a
        // class that does not exist.
        write("WEB-INF/ATG-INF/A/META-INF/MANIFEST.MF", initializers + "$First " + getClass().getName() + "$Second\n");
        write("WEB-INF/ATG-INF/B/META-INF/MANIFEST.MF", initializers + "$Failing " + getClass().getName() + "$First\n");
        write("WEB-INF/ATG-INF/C/META-INF/MANIFEST.MF", initializers + "$Missing\n");
        MockServletContext context = context(mRoot);
        NucleusServlet servlet = servlet(context);
        // Pairs of module and the initializer its error must mention: B fails at Failing and C at
        // Missing.
        String[] failures = { "B", "Failing", "C", "Missing" };
        for (int i = 0; i < failures.length; i += 2) {
            sInitialized.clear();
            try {
                // The module list joins A and the failing module with the platform path separator,
                // so A's initializers run first.
                servlet.invokeInitializer(new MockServletConfig(context), AppLauncher.getLauncher(
                        new NucleusServletAppModuleManager(context), "A" + File.pathSeparator + failures[i]));
                fail();
            } catch (ServletException expected) {
                // The message must name the failing class after a $ and end with the module. The
                // list then holds only A's two entries, so the First listed after Failing in B
                // never ran.
                assertTrue(expected.getMessage(), expected.getMessage().contains("$" + failures[i + 1]));
                assertTrue(expected.getMessage(), expected.getMessage().endsWith(" " + failures[i]));
            }
            assertEquals("[First, Second]", sInitialized.toString());
        }
    }

    @Test
    public void jbossTransactionManagerComesFromJndi() throws Exception {
        // InitialContext reads this system property, so every JNDI lookup goes through
        // TestContextFactory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
        NucleusServlet servlet = servlet(context(null));
        // With nothing bound, the lookup fails and the log holds a bundle message followed by a
        // transaction manager class name.
        servlet.initJBossTransactionManager(null);
        assertTrue(mLog.toString().contains(NucleusServletResourceBundle.getString("NucleusServlet.156")
                + "org.jboss.tm.TxManager"));

        // A proxy that answers every call with null is enough to bind. Once bound, it is what the
        // static wrapper hands out.
        sBound = (TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { TransactionManager.class }, (pProxy, pMethod, pArgs) -> null);
        servlet.initJBossTransactionManager(null);
        assertSame(sBound, StaticTransactionManagerWrapper.getStaticTransactionManager());
    }

    @Test
    public void websphereTransactionManagerOnlyForWebsphere() throws Exception {
        NucleusServlet servlet = servlet(context(null));
        // Before atg.dynamo.appserver selects this server the call logs nothing. With it set, the
        // log names a transaction class, and finally resets the property to none.
        servlet.initWebsphereTransactionManager(null);
        assertEquals("", mLog.toString());
        DynamoEnv.setProperty("atg.dynamo.appserver", "websphere");
        try {
            servlet.initWebsphereTransactionManager(null);
        } finally {
            DynamoEnv.setProperty("atg.dynamo.appserver", "none");
        }
        assertTrue(mLog.toString().contains("com.ibm.ejs.jts.jta.JTSXA"));
    }

    @Test
    public void configPathsAndRoot() throws Exception {
        NucleusServlet servlet = servlet(context(null));
        String root = File.separator + "r";
        // Each relative entry is joined to the root and the list separator is kept. On Unix, root
        // /r and config:localconfig give /r/config:/r/localconfig.
        String expected = root + File.separator + "config" + File.pathSeparator + root + File.separator + "localconfig";
        assertEquals(expected, servlet.absoluteConfigpath(root, "config" + File.pathSeparator + "localconfig"));
        // A trailing separator on the root is not doubled, an empty entry between two list
        // separators is dropped, and an empty list gives an empty string.
        assertEquals(expected, servlet.absoluteConfigpath(root + File.separator, "config" + File.pathSeparator
                + File.pathSeparator + "localconfig"));
        assertEquals("", servlet.absoluteConfigpath(root, ""));

        layout(null);
        // getConfigpathRoot gives null until BIG_EAR_CONFIG_ROOT_PATH exists under the context's
        // folder, and that folder's path afterwards. Both sides pass through File so separators
        // compare alike.
        assertNull(servlet.getConfigpathRoot(context(mRoot)));
        new File(mRoot, NucleusServlet.BIG_EAR_CONFIG_ROOT_PATH).mkdirs();
        assertEquals(new File(mRoot, NucleusServlet.BIG_EAR_CONFIG_ROOT_PATH).getPath(),
                new File(servlet.getConfigpathRoot(context(mRoot))).getPath());
    }
}
