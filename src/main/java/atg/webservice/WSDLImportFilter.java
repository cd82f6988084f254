package atg.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** This filter is used to replace a location tag when importing a WSDL file. */
public class WSDLImportFilter implements Filter {
    // ---------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DAS/version/7.1/templates/DAS/taglib/dspjspTaglib/1.0/src/atg/webservice/WSDLImportFilter.java#2 $$Change: 338995 $";

    // ---------------------------------------

    /** The query string that will trigger this filter */
    public static String WSDL_QUERY_STRING = "WSDL";

    /** The import tag whose location is to be replaced */
    public static String IMPORT_TAG = "<import ";

    /** The location attribute of the import tag */
    public static String LOCATION_ATTRIBUTE = "location=\"";

    /** Maps each byte to one character and back, so the bytes pass through unchanged */
    static final String BYTE_CHARSET = "ISO-8859-1";

    /** Used to specify the beginning delimiter of the message element */
    public static String MESSAGE_TAG = "<message ";

    /** Close bracket */
    public static String CLOSE_BRACKET = ">";

    // ---------------------------------------
    private String mBaseURI = null;

    // ---------------------------------------

    /** Dispose the filter */
    public void destroy() {
        // does nothing
    } // end destroy method

    /**
     * Do the filtering.
     *
     * @param pRequest the container request object
     * @param pResponse the container response object
     * @param pChain the container filter chain
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
    public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException,
            ServletException {

        if (pRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) pRequest;

            String queryString = request.getQueryString();
            // Only a query string equal to WSDL, ignoring case, triggers rewriting. For example,
            // ?wsdl matches but ?wsdl&x=1 does not, and a missing query string never matches.
            if (WSDL_QUERY_STRING.equalsIgnoreCase(queryString)) {
                // findBaseURI stores the value in a field shared by all requests through this
                // filter. The wrapper gets its own value from buildBaseURI.
                findBaseURI(request);
                ImportedWSDLResponseWrapper wrapper = new ImportedWSDLResponseWrapper((HttpServletResponse) pResponse,
                        buildBaseURI(request));
                pChain.doFilter(pRequest, wrapper);
                // Write out what the stream still holds once the servlet is done
                wrapper.flushBuffer();
            } else {
                pChain.doFilter(pRequest, pResponse);
            } // end else
        } else {
            pChain.doFilter(pRequest, pResponse);
        } // end else
    } // end doFilter method

    /**
     * Init this filter
     *
     * @param pConfig the container configuraton
     */
    public void init(FilterConfig pConfig) throws ServletException {
    } // end init method

    /**
     * Try and locate the "base" uri the references relative to the wsdl file will be under.
     *
     * @param pRequest the original servlet request
     */
    public void findBaseURI(HttpServletRequest pRequest) {
        mBaseURI = buildBaseURI(pRequest);
    } // end findBaseURI method

    /**
     * Build the base uri for the given request.
     *
     * @param pRequest the original servlet request
     * @return the base uri of the request
     */
    private String buildBaseURI(HttpServletRequest pRequest) {
        String baseURI =
                pRequest.getScheme() + "://" + pRequest.getServerName() + ":" + pRequest.getServerPort() + pRequest.getRequestURI();

        int lastSlash = baseURI.lastIndexOf("/");
        return baseURI.substring(0, lastSlash + 1);
    } // end buildBaseURI method

    /**
     * Get the base String URI that all the WSDL references will eventually point to.
     *
     * @return the web service's base URI prefix
     */
    public String getBaseURI() {
        return mBaseURI;
    } // end getBaseURI method

    private class ImportedWSDLResponseWrapper extends HttpServletResponseWrapper {
        // -------------------
        // Member variables
        // -------------------
        private HttpServletResponse mResponse = null;
        private String mRequestBaseURI = null;
        private WSDLOutputStream mOutput = null;

        // -------------------

        /**
         * Create a new web service response
         *
         * @param pResponse the original response.
         */
        public ImportedWSDLResponseWrapper(HttpServletResponse pResponse) {
            super(pResponse);

            mResponse = pResponse;
        } // end constructor method

        /**
         * Create a new web service response
         *
         * @param pResponse the original response.
         * @param pBaseURI the base uri of the current request.
         */
        public ImportedWSDLResponseWrapper(HttpServletResponse pResponse, String pBaseURI) {
            this(pResponse);

            mRequestBaseURI = pBaseURI;
        } // end constructor method

        /**
         * Every call returns the same stream, so the whole body goes through one buffer and scan.
         */
        public ServletOutputStream getOutputStream() throws IOException {
            if (mOutput == null) {
                mOutput = new WSDLOutputStream(mResponse.getOutputStream(), mRequestBaseURI);
            } // end if
            return mOutput;
        } // end getOutputStream method

        /** Write out what the stream still holds, then flush the response. */
        public void flushBuffer() throws IOException {
            if (mOutput != null) {
                mOutput.flush();
            } // end if
            super.flushBuffer();
        } // end flushBuffer method
    } // end ImportedWSDLResponseWrapper class

    private class WSDLOutputStream extends ServletOutputStream {
        // -------------------
        // Member variables
        // -------------------
        private ServletOutputStream mStream = null;
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private boolean finishedImports = false;
        private boolean startImports = false;
        private String mImportBaseURI = null;

        // -------------------

        /**
         * Creates a new wsdl output
         *
         * @param pStream the original response output stream
         */
        public WSDLOutputStream(ServletOutputStream pStream) {
            mStream = pStream;
        } // end constructor method

        /**
         * Creates a new wsdl output
         *
         * @param pStream the original response output stream
         * @param pBaseURI the base uri of the current request
         */
        public WSDLOutputStream(ServletOutputStream pStream, String pBaseURI) {
            this(pStream);
            mImportBaseURI = pBaseURI;
        } // end constructor method

        // #########################################################################
        // Wrapper methods
        // #########################################################################
        public void write(byte[] pData, int pOffset, int pLength) throws IOException {
            // Array writes go through the same scan as single-byte writes, in order. Once the scan
            // has ended, the rest of the array goes straight to the response.
            int i = pOffset;
            while (i < pOffset + pLength && !finishedImports) {
                write(pData[i++]);
            } // end while
            mStream.write(pData, i, pOffset + pLength - i);
        } // end write method

        public void write(byte[] pData) throws IOException {
            write(pData, 0, pData.length);
        } // end write method

        /** Write out the bytes still buffered, then flush the response stream. */
        public void flush() throws IOException {
            mStream.write(bytes.toByteArray());
            bytes.reset();
            mStream.flush();
        } // end flush method

        public void close() throws IOException {
            flush();
            mStream.close();
        } // end close method

        public void write(int pData) throws IOException {
            if (!finishedImports) {
                // Order of statements important
                bytes.write(pData);
                // The whole buffer is decoded again, one character per byte, on every byte.
                String soFar = bytes.toString(BYTE_CHARSET);

                // This if is reasonably inexpensive as this point
                // we are only working on the smaller WS Definitions
                // portion
                if (soFar.indexOf(CLOSE_BRACKET) > -1) {
                    // Nothing is scanned or written until the buffered text contains a '>'.
                    int importTagIndex = soFar.indexOf(IMPORT_TAG);
                    // The location may follow other attributes of the import tag.
                    int locationIndex = (importTagIndex > -1) ? soFar.indexOf(LOCATION_ATTRIBUTE, importTagIndex) : -1;
                    if (locationIndex > -1) {
                        // We found the beginning an import tag.
                        // We are going from something like
                        // <import namespace="x" location="y.wsdl"/> to
                        // <import namespace="x" location="http://localhost:8080/z/y.wsdl"/>
                        // We also assume only one location. The format takes multiple.

                        startImports = true;

                        String beginning = soFar.substring(0, (locationIndex + LOCATION_ATTRIBUTE.length()));
                        // The wrapper always passes a non-null base, so the shared field is used
                        // only by streams built with the one-argument constructor.
                        String middle = (mImportBaseURI != null) ? mImportBaseURI : getBaseURI();
                        String end = soFar.substring((locationIndex + LOCATION_ATTRIBUTE.length()), soFar.length());

                        // These go straight to mStream, so they do not re-enter this scan.
                        mStream.write(beginning.getBytes(BYTE_CHARSET));
                        mStream.write(middle.getBytes(BYTE_CHARSET));
                        mStream.write(end.getBytes(BYTE_CHARSET));

                        // Only the first match in the buffer is rewritten.
                        bytes.reset();
                    } else {
                        // If we've started imports we're done.
                        if (!startImports) {
                            // Let partial WSDL definition through
                            mStream.write(bytes.toByteArray());
                            bytes.reset();
                        } // end if

                        // Once imports have started, text without an import tag stays buffered and
                        // is written when it contains MESSAGE_TAG, or at flush. Before that, the buffer
                        // was already flushed above, so the write below outputs nothing and only
                        // ends the scan.
                        int messageTagIndex = soFar.indexOf(MESSAGE_TAG);
                        if (messageTagIndex > -1) {
                            // We found the message tag so we can stop
                            // looking for imports
                            mStream.write(bytes.toByteArray());
                            bytes.reset();
                            // From here on, every byte goes straight to the response.
                            finishedImports = true;
                        } // end if
                    } // end else
                } // end if
            } else {
                mStream.write(pData);
            } // end else
        } // end write
    } // end WSDLOutputStream class
} // end WSDLImportFilter class
// end atg/webservice/WSDLImportFilter.java
