/*
 * Stand-in for the head of the platform's request pipeline. It wraps the request, stores it under
 * atg.servlet.request, and goes on down the filter chain that PageFilter stored in the request.
 */
package atg.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamoHandler extends GenericServlet
{
  public void service(ServletRequest pRequest, ServletResponse pResponse)
    throws ServletException, IOException
  {
    DynamoHttpServletResponse response = new DynamoHttpServletResponse((HttpServletResponse) pResponse);
    DynamoHttpServletRequest request = new DynamoHttpServletRequest((HttpServletRequest) pRequest, response);
    request.setAttribute("atg.servlet.request", request);
    FilterChain chain = (FilterChain) request.getAttribute(ServletUtil.PAGE_FILTER_CHAIN_ATTRIBUTE);
    chain.doFilter(request, response);
  }
}
