package atg.webservice;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** The WSDL servlet behind the import filter, joined as web.xml joins them. */
public class WSDLTest {
    static final String FILE = "<definitions name=\"Svc\">\n<import location=\"Types.wsdl\"/>\n"
            + "<message name=\"In\"/>\n</definitions>\n";

    StringBuilder mLog = new StringBuilder();
    MockServletContext mContext = new MockServletContext("src/test/webapp", new FileSystemResourceLoader()) {
        public void log(String pMessage) {
            mLog.append(pMessage).append('\n');
        }
    };
    WSDLImportFilter mFilter = new WSDLImportFilter();
    WSDLFinderServlet mServlet = new WSDLFinderServlet();

    @Before
    public void setUp() throws Exception {
        mFilter.init(new MockFilterConfig(mContext));
        MockServletConfig config = new MockServletConfig(mContext);
        config.addInitParameter("loggingDebug", "true");
        mServlet.init(config);
    }

    MockHttpServletResponse fetch(String pMethod, String pUri, String pQuery) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(mContext, pMethod, pUri);
        request.setQueryString(pQuery);
        request.setServerPort(8080);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MockFilterChain(mServlet, mFilter).doFilter(request, response);
        return response;
    }

    @Test
    public void getAndPostRewriteTheImportOnWsdlQuery() throws Exception {
        for (String method : new String[] { "GET", "POST" }) {
            MockHttpServletResponse response = fetch(method, "/dyn/ws/Svc.wsdl", "wSdL");
            assertEquals("text/xml", response.getContentType());
            assertEquals(FILE.replace("Types.wsdl", "http://localhost:8080/dyn/ws/Types.wsdl"),
                    response.getContentAsString());
        }
        assertEquals("http://localhost:8080/dyn/ws/", mFilter.getBaseURI());
        assertTrue(mLog.toString(), mLog.toString().contains("Looking for Svc.wsdl"));
    }

    @Test
    public void otherQueriesPassTheFileUnchanged() throws Exception {
        for (String query : new String[] { null, "wsdl&x=1" }) {
            assertEquals(FILE, fetch("GET", "/dyn/Svc.wsdl", query).getContentAsString());
        }
        assertNull(mFilter.getBaseURI());
    }

    @Test
    public void missingFileFailsBeforeAnythingIsWritten() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        try {
            new MockFilterChain(mServlet, mFilter).doFilter(
                    new MockHttpServletRequest(mContext, "GET", "/dyn/Missing.wsdl"), response);
            fail();
        } catch (NullPointerException expected) {
        }
        assertNull(response.getContentType());
        assertEquals("", response.getContentAsString());
    }
}
