package blackboard.platform.servlet;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards container error pages to the matching JSP of the error webapp.
 */
public class CustomErrorPageServlet extends HttpServlet
{
  /** Serializable UID */
  private static final long serialVersionUID = 1L;
  
  /** Error webapp context path */
  private static final String ERROR_WEBAPP = "/webapps/blackboard";
  
  /** Map of error codes to JSPs */
  private static final Map<Integer, String> ERROR_JSP_MAP = new HashMap<Integer, String>();
  
  /**
   * Codes missing from this map fall through to the plain-text message in doPost.
   */
  static
  {
    ERROR_JSP_MAP.put(HttpServletResponse.SC_NOT_FOUND, "/webapis/ui/404.jsp");
    ERROR_JSP_MAP.put(HttpServletResponse.SC_FORBIDDEN, "/webapis/ui/403.jsp");
    ERROR_JSP_MAP.put(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "/webapis/ui/500.jsp");
    ERROR_JSP_MAP.put(HttpServletResponse.SC_NOT_IMPLEMENTED, "/webapis/ui/501.jsp");
  }
  
  /**
   * Handle GET requests
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // GET and POST errors are handled identically.
    doPost(req, resp);
  }
  
  /**
   * Handle POST requests
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    
    try
    {
      // Set request context
      cm.setContext(req);
    
      // Get the error status code for this request, and look up JSP, if known
      Integer statusCode = (Integer) req.getAttribute("javax.servlet.error.status_code");
      
      // The status attribute may be null when the servlet is reached directly; the lookup then
      // finds no JSP.
      String jsp = ERROR_JSP_MAP.get(statusCode);
      
      if (StringUtil.notEmpty(jsp))
      {
        // Get error webapp context, if present
        ServletContext ctx = req.getServletContext().getContext(ERROR_WEBAPP);
        
        // getContext returns null when the error webapp is absent or cross-context access is not
        // allowed, so the plain message is written instead.
        if (null != ctx)
        {
          // Dispatch to JSP
          ctx.getRequestDispatcher(jsp).forward(req, resp);
          
          // All good, exit
          return;
        }
      }
      
      // Write detail error message to response
      String msg = "A custom error-page handler was specified for error code %d but no JSP has been configured";
      // With a null status code the message prints "null" in place of the number.
      resp.getWriter().println(String.format(msg, statusCode));
    }
    finally
    {
      // Runs on every path, including after a forward or an exception, so no request context stays
      // on the thread.
      cm.purgeContext();
      ContentSystemServiceExFactory.getInstance().purgeXythosContext();
    }
  }
}
