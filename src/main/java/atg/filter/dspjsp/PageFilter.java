package atg.filter.dspjsp;

import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.taglib.dspjsp.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.Tag;

/**
 * An implementation of a filter whose purpose is to be the first entry into Dynamo.
 * <p>
 * This filter decides whether to call anything at all and if so calls the first servlet as specified in the
 * atg.servlet.startRequestServletName servlet context parameter. The idea here is to isolate the Nucleus pipeline
 * mechanism into the servlet pipeline and to provide a way to flag the top of this pipeline so that a FilterChain can
 * be attached to it.
 * <p>
 * An example usage of this server is to call PageFilter just before the JSP dispatcher from web.xml: <code>
 * <pre>
 * <filter>
 *      <filter-name>PageFilter</filter-name>
 *      <filter-class>atg.filter.dspjsp.PageFilter</filter-class>
 * </filter>
 * ...
 * <filter-mapping>
 *      <filter-name>PageFilter</filter-name>
 *      <url-pattern>*.jsp</url-pattern>
 *      <dispatcher>REQUEST</dispatcher>
 *      <dispatcher>ERROR</dispatcher>
 *      </filter-mapping>
 * </pre>
 * </code>
 * <p>
 * Since the version of the spec includes multiple dispatchers, the PageFilter is really only interested in invocation
 * by REQUEST (that is, where the servlet pipeline has not yet been called) or ERROR (the error-page element), which
 * still needs to be in the servlet pipeline, but has no intervening dispatcher. FORWARD and INCLUDE are dealt with
 * specifically (these are dispatchers in themselves) in the JSP tag libraries.
 */
public class PageFilter implements Filter {
    // ----------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DAS/version/7.1/templates/DAS/taglib/dspjspTaglib/1.0/todafsrc/atg/filter/dspjsp/PageFilter.java#1 $$Change: 344340 $";

    // ----------------------------
    // Constants
    // ----------------------------
    /**
     * If this context attribute is "true", PageFilter will output more information (through System.out.println) to the
     * console.
     */
    public static final String DEBUG_ATTRIBUTE = "atg.filter.PageFilterDebug";

    // ----------------------------
    // Member variables
    // ----------------------------
    Tag mParent;
    DynamoHttpServletRequest mRequest;
    DynamoHttpServletResponse mResponse;
    DynamoHttpServletRequest mOldRequest;
    DynamoHttpServletResponse mOldResponse;
    HttpServletRequest mOriginalRequest;
    HttpServletResponse mOriginalResponse;

    boolean mSendEventsResult;
    boolean mClaimedAfterGets;

    boolean mStarted;

    boolean mSessionNeedsRestore;

    boolean mDebug;

    private FilterConfig mConfig;

    // -----------------------------------------------------------------------------------------------------
    /**
     * Initialize this filter, loading any resources required.
     *
     * @param pConfig the container configuration
     */
    public void init(FilterConfig pConfig) throws ServletException {
        // init must run before doFilter, log, debug or error, since they all read mConfig.
        mConfig = pConfig;
        // Get the debug state for this filter. If it is enabled,
        // turn on the flag.
        if ("true".equalsIgnoreCase((String) mConfig.getServletContext().getAttribute(PageFilter.DEBUG_ATTRIBUTE))) {
            mDebug = true;
            debug("In FilterConfig.init() ");
        } // end if
    } // end init method

    /** Clean up filter, and remove filter components. */
    public void destroy() {
        // Debug is turned off first so that performFilterCleanup logs nothing during shutdown.
        mDebug = false;
        performFilterCleanup();
    } // end destroy method

    // -----------------------------------------------------------------------------------------------------
    /**
     * Perform the actual filtering for this filter. Wrap the filter around the servlet pipeline.
     *
     * @param pRequest the container request
     * @param pResponse the container response
     * @param pChain the container filter chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException,
            ServletException {
        DynamoHttpServletRequest request = null;
        DynamoHttpServletResponse response = null;

        // Without a global Nucleus the request goes straight down the chain. No marker attribute
        // is set, so a later dispatch in the same request checks again.
        if (Nucleus.getGlobalNucleus() == null) {
            error("Nucleus has not yet been started. The servlet pipeline will not be executed.");
            pChain.doFilter(pRequest, pResponse);
            return;
        }

        // This guard only avoids building the message, since debug() checks mDebug itself.
        if (mDebug) {
            debug("FilterConfig = " + mConfig + "hashCode=" + mConfig.hashCode());
        } // end if

        // First check if the request had been already processed by the Page Filter. E.g. in a jsp:forward etc.
        // It doesn't check for specific request/response attributes to be sure.
        if (pRequest.getAttribute("atg.PageFilter.enabled") != null) {
            if (mDebug) {
                // With debugging on, getSession(true) creates a session for this request if none
                // exists.
                debug("returning from recursive invocation of PageFilter "
                        + "session=" + ((HttpServletRequest) pRequest).getSession(true).getId() + " uri="
                        + ((HttpServletRequest) pRequest).getRequestURI() + " include uri="
                        + pRequest.getAttribute("javax.servlet.include.request_uri"));
            } // end if

            // Chain session context to proper nameContext for this Web app.
            // This must be done for recursive invocation also as the Filter will go through doFilter() method again.
            Utils.checkParentSessionNameContext((HttpServletRequest) pRequest, (HttpServletResponse) pResponse,
                    mConfig.getServletContext());
            // Nested passes only run the rest of the chain. The invocation that set the marker and
            // ran the pipeline removes it in its finally block.
            pChain.doFilter(pRequest, pResponse);
            return;
        } // end if

        // Add a marker variable to the request to indicate that PageFilter has been
        // invoked, so that PageFilter does not end up being called again.
        pRequest.setAttribute("atg.PageFilter.enabled", Boolean.TRUE);

        // When a Dynamo request already exists, the marker set above stays on the request, so
        // later dispatches take the recursive branch.
        request = ServletUtil.getDynamoRequest(pRequest);
        if (request != null) {
            /* The Dynamo request has already been set up for this request, so the pipeline is not traversed again
             * and control passes straight down the filter chain.
             */
            if (mDebug) {
                debug("Found a dynamo request attribute in request." + "No need to traverse pipline again.");
            } // end if

            pChain.doFilter(pRequest, pResponse);
            return;
        } // end if

        // As per the design of this filter, we call the servlet indicated by
        // atg.servlet.startRequestServletName and make sure we tag the proper filter
        // chain that our ServletPipelineFilterChain will use.
        String firstServletPath = (String) mConfig.getServletContext().getAttribute("atg.servlet.startRequestServletName");
        Servlet firstServlet = null;
        // A missing name is logged here and then reported again by the exception in the final else
        // branch.
        if (firstServletPath == null) {
            error("The first pipeline servlet has not been defined. "
                    + "Check your web.xml file to be sure it includes NucleusServlet. "
                    + "Look at dyn.war's web.xml file for an example.");
        } else {
            // The resolved component must be a Servlet or the cast throws ClassCastException. A
            // null result leads to the ServletException below.
            firstServlet = (Servlet) Nucleus.getGlobalNucleus().resolveName(firstServletPath);
        } // end else

        if (firstServlet != null) {
            if (mDebug) {
                debug("Starting Dynamo pipeline...");
            } // end if

            // Chain the session context to this Web app and remember whether the session needs restoring.
            boolean sessionNeedsRestore = Utils.checkParentSessionNameContext((HttpServletRequest) pRequest,
                    (HttpServletResponse) pResponse, mConfig.getServletContext());
            // getSession() creates a session if there is none, so the restore flag can always be
            // stored in it.
            HttpSession session = ((HttpServletRequest) pRequest).getSession();
            session.setAttribute(ServletUtil.SESSION_NEEDS_RESTORE, new Boolean(sessionNeedsRestore));
            if (mDebug) {
                debug("session needs restore value=" + sessionNeedsRestore);
            } // end if

            // Both attributes must be in place before service() is called, because the pipeline
            // runs inside that call.
            pRequest.setAttribute(ServletUtil.PAGE_FILTER_CHAIN_ATTRIBUTE, pChain);
            pRequest.setAttribute("HOST_SERVLET_CONTEXT_ATTR", mConfig.getServletContext());

            // The finally block runs even when the pipeline throws, so the marker is removed and
            // post-request processors run on both paths.
            try {
                firstServlet.service(pRequest, pResponse);

            } finally {
                // Now that we're back from the pipeline, do some clean up and
                // reset ourselves.
                request = (DynamoHttpServletRequest) pRequest.getAttribute("atg.servlet.request");
                mRequest = request;
                // The pipeline is expected to have stored the Dynamo request under
                // atg.servlet.request, because it is dereferenced here.
                response = request.getResponse();
                mResponse = response;

                // Remove the PageFilter marker attribute...
                pRequest.removeAttribute("atg.PageFilter.enabled");

                // Process postRequest processors as the last calls before we leave the service method.
                ServletUtil.processPostRequestProcessors(request, response);

                // Clears the fields set just above together with the other per-request fields.
                performFilterCleanup();
            }

        } else {
            // Reached when the start servlet name is missing or resolves to null. The request is
            // then not passed down the chain.
            System.out.println("*** PageFilter: cannot get a start request servlet.");
            throw new ServletException("PageFilter: cannot get a start request servlet.");
        } // end else
    } // end doFilter method

    /** Reset the state for this filter. */
    public void performFilterCleanup() {
        // Only the per-request fields are reset; mDebug, mStarted, mSessionNeedsRestore and
        // mParent keep their values.
        if (mDebug) {
            debug("Initializing filter state");
        } // end if
        mRequest = null;
        mResponse = null;
        mSendEventsResult = false;
        mClaimedAfterGets = false;

        mOldRequest = null;
        mOldResponse = null;

        mOriginalResponse = null;
        mOriginalRequest = null;
    } // end performFilterCleanup method

    /** Print a message to the log of the current application. */
    void log(Object pMessage) {
        // A null message is dropped without output.
        if (pMessage == null) {
            return;
        } // end if
        mConfig.getServletContext().log(pMessage.toString());
    } // end log method

    /** Print a debug message to the log of the current application and the console. */
    void debug(Object pMessage) {
        if (!mDebug) {
            return;
        } // end if

        if (pMessage == null) {
            return;
        } // end if

        // The hash code tells filter instances apart in the shared application log. The console
        // copy omits it.
        mConfig.getServletContext().log("**** debug PageFilter [" + this.hashCode() + "] :" + pMessage.toString());
        System.out.println("**** debug PageFilter: " + pMessage.toString());
    } // end debug method

    /** Print an error message to the log of the current application and the console. */
    void error(Object pMessage) {
        // Errors are logged whatever the debug setting.
        if (pMessage == null) {
            return;
        } // end if
        mConfig.getServletContext().log("**** Error PageFilter [" + this.hashCode() + "] :" + pMessage.toString());
        System.out.println("**** Error PageFilter: " + pMessage.toString());
    } // end error method
} // end PageFilter class
// End atg/filter/dspjsp/PageFilter.java
