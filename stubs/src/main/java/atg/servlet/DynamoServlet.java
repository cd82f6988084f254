/*
 * Stand-in for the platform's servlet base class: init parameters become bean properties, and
 * requests reach doGet or doPost as Dynamo requests.
 */
package atg.servlet;

import atg.core.exception.BadValueException;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamoServlet extends GenericServlet
{
  boolean mLoggingDebug;

  public boolean isLoggingDebug()
  {
    return mLoggingDebug;
  }

  public void setLoggingDebug(boolean pLoggingDebug)
  {
    mLoggingDebug = pLoggingDebug;
  }

  public void logDebug(String pMessage)
  {
    getServletContext().log(getServletName() + ": " + pMessage);
  }

  public void init(ServletConfig pConfig) throws ServletException
  {
    super.init(pConfig);
    try {
      ServletUtil.setInitProperties(this, pConfig, null);
    } catch (BadValueException exc) {
      throw new ServletException(exc.getMessage());
    }
  }

  /** Use the request's Dynamo request, or wrap a new pair, and call doGet or doPost. */
  public void service(ServletRequest pRequest, ServletResponse pResponse)
    throws ServletException, IOException
  {
    DynamoHttpServletRequest request = ServletUtil.getDynamoRequest(pRequest);
    DynamoHttpServletResponse response;
    if (request != null) {
      response = request.getResponse();
    } else {
      response = new DynamoHttpServletResponse((HttpServletResponse) pResponse);
      request = new DynamoHttpServletRequest((HttpServletRequest) pRequest, response);
    }
    if ("GET".equals(request.getMethod()))
      doGet(request, response);
    else if ("POST".equals(request.getMethod()))
      doPost(request, response);
    else
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  protected void doGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    pResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  protected void doPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    pResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }
}
