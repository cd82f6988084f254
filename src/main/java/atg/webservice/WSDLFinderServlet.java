package atg.webservice;

import atg.core.util.StringUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Serve the WSDL file as is.
 */
public class WSDLFinderServlet extends DynamoServlet {
    // ---------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DAS/version/7.1/templates/DAS/taglib/dspjspTaglib/1.0/src/atg/webservice/WSDLFinderServlet.java#2 $$Change: 338995 $";

    // ---------------------------------------

    /**
     * Locate the correct WSDL file and write it to the output stream.
     *
     * @param pRequest the servlet's request
     * @param pResponse the servlet's response
     */
    public void getWSDL(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {

        if (isLoggingDebug()) {
            logDebug("Executing WSDLFinderServlet");
        } // end if

        String uri = pRequest.getRequestURI();

        if (isLoggingDebug()) {
            logDebug("     " + uri);
        } // end if

        // The last path segment names the file. For example, /ws/svc/Foo.wsdl gives Foo.wsdl,
        // which is read from WEB-INF/Foo.wsdl.
        String[] tokens = StringUtils.splitStringAtString(uri, "/");
        BufferedReader wsdlFile = null;

        try {
            // When tokens is null, nothing is written and no content type is set.
            if (tokens != null) {
                String wsdl = tokens[tokens.length - 1];

                if (isLoggingDebug()) {
                    logDebug("Looking for " + wsdl);
                } // end if

                wsdl = "WEB-INF/" + wsdl;

                ServletContext context = getServletContext();
                InputStream wsdlStream = context.getResourceAsStream(wsdl);
                if (wsdlStream == null) {
                    pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                } // end if
                // ISO-8859-1 reads each byte as one character, so each write below copies a byte.
                wsdlFile = new BufferedReader(new InputStreamReader(wsdlStream, "ISO-8859-1"));

                // The content type is set before the output stream is used, so it applies to the
                // whole body.
                pResponse.setContentType("text/xml");

                OutputStream output = pResponse.getOutputStream();

                int character = 0;

                do {
                    character = wsdlFile.read();

                    if (character != -1) {
                        output.write(character);
                    } // end if
                } while (character != -1);

            } // end if
        } finally {
            // Closing the reader also closes the resource stream. The response output stream is
            // left open.
            if (wsdlFile != null) {
                wsdlFile.close();
            } // end if
        } // end finally
    } // end getWSDL method

    /**
     * Pass control to getWSDL.
     *
     * @param pRequest the servlet's request.
     * @param pResponse the servlet's response.
     */
    protected void doGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException,
            IOException {
        // GET and POST are served identically.
        getWSDL(pRequest, pResponse);
    } // end doGet method

    /**
     * Pass control to getWSDL.
     *
     * @param pRequest the servlet's request.
     * @param pResponse the servlet's response.
     */
    protected void doPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException,
            IOException {
        getWSDL(pRequest, pResponse);
    } // end doPost method
}
