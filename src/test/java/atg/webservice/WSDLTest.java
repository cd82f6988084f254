package atg.webservice;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
    /**
     * The test webapp must hold a Svc.wsdl with exactly this text, since the unfiltered cases
     * compare the response with it character for character.
     */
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
        // loggingDebug makes the servlet log which file it is looking for, and the first test
        // checks for that line.
        config.addInitParameter("loggingDebug", "true");
        mServlet.init(config);
    }

    MockHttpServletResponse fetch(String pMethod, String pUri, String pQuery) throws Exception {
        return fetch(mServlet, pMethod, pUri, pQuery);
    }

    MockHttpServletResponse fetch(Servlet pServlet, String pMethod, String pUri, String pQuery) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(mContext, pMethod, pUri);
        request.setQueryString(pQuery);
        request.setServerPort(8080);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain calls the filter first and then the servlet, so the filter sees both the
        // request and the servlet's output.
        new MockFilterChain(pServlet, mFilter).doFilter(request, response);
        return response;
    }

    @Test
    public void getAndPostRewriteTheImportOnWsdlQuery() throws Exception {
        // GET and POST get the same answer: the query matches in any case, and the content type is
        // text/xml. The import location becomes an absolute URL built from host, port 8080 and the
        // request's folder /dyn/ws/.
        for (String method : new String[] { "GET", "POST" }) {
            MockHttpServletResponse response = fetch(method, "/dyn/ws/Svc.wsdl", "wSdL");
            assertEquals("text/xml", response.getContentType());
            assertEquals(FILE.replace("Types.wsdl", "http://localhost:8080/dyn/ws/Types.wsdl"),
                    response.getContentAsString());
        }
        // The filter keeps the last base URI it built, so the value can still be read after the
        // request.
        assertEquals("http://localhost:8080/dyn/ws/", mFilter.getBaseURI());
        assertTrue(mLog.toString(), mLog.toString().contains("Looking for Svc.wsdl"));
    }

    @Test
    public void otherQueriesPassTheFileUnchanged() throws Exception {
        // Neither a missing query nor one with more than wsdl triggers the rewrite, and in that
        // case the filter never sets a base URI.
        for (String query : new String[] { null, "wsdl&x=1" }) {
            assertEquals(FILE, fetch("GET", "/dyn/Svc.wsdl", query).getContentAsString());
        }
        assertNull(mFilter.getBaseURI());
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        // A file the servlet cannot find gives 404 with no content type and an empty body.
        MockHttpServletResponse response = fetch("GET", "/dyn/Missing.wsdl", "WSDL");
        assertEquals(404, response.getStatus());
        assertNull(response.getContentType());
        assertEquals("", response.getContentAsString());
    }

    /** The filter on ?WSDL in front of a servlet that writes pBody as one array, then a newline. */
    String filter(final String pBody) throws Exception {
        // The anonymous servlet stands in for WSDLFinderServlet so the test controls how the body
        // is written: one array write, then a single-byte write.
        return fetch(new HttpServlet() {
            protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
                pResponse.getOutputStream().write(pBody.getBytes("UTF-8"));
                pResponse.getOutputStream().write('\n');
            }
        }, "GET", "/dyn/ws/Svc.wsdl", "WSDL").getContentAsString();
    }

    @Test
    public void importIsRewrittenInArrayWritesAfterOtherAttributesAndWithNoMessage() throws Exception {
        String location = "http://localhost:8080/dyn/ws/Types.wsdl";
        // The rewrite must also work when the whole body arrives in one array write, and when the
        // import has another attribute before location and no message element follows.
        assertEquals(FILE.replace("Types.wsdl", location) + "\n", filter(FILE));
        String noMessage = "<definitions>\n<import namespace=\"urn:t\" location=\"Types.wsdl\"/>\n<types/>\n</definitions>";
        assertEquals(noMessage.replace("Types.wsdl", location) + "\n", filter(noMessage));
    }
}
