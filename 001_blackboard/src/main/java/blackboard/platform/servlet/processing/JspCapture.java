package blackboard.platform.servlet.processing;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a JSP of the current web application into a string instead of the response, e.g. to send
 * a rendered fragment back in an ajax reply.
 */
public class JspCapture
{
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;

  /**
   * @param request the current request; the captured JSP sees its attributes and parameters
   * @param response the current response; nothing is written to it
   */
  public JspCapture(HttpServletRequest request, HttpServletResponse response)
  {
    _request = request;
    _response = response;
  }

  /**
   * Includes the JSP into a capturing response and returns what it wrote.
   *
   * @param jspUrl the JSP's path inside the web application (e.g. "/picker/list.jsp")
   * @return the rendered text
   * @throws ServletException when the JSP fails or no dispatcher exists for the path
   * @throws IOException when writing fails
   */
  public String capture(String jspUrl) throws ServletException, IOException
  {
    // A path without a leading "/" resolves against the current request's path; with it, against
    // the web application root.
    RequestDispatcher dispatcher = _request.getRequestDispatcher(jspUrl);
    if (dispatcher == null)
    {
      throw new ServletException("No dispatcher for " + jspUrl);
    }
    // The wrapper takes the JSP's output in place of the real response.
    BbServletResponseWrapper capturing = new BbServletResponseWrapper(_response);
    // include rather than forward: the included JSP cannot change the status or headers of the
    // response.
    dispatcher.include(_request, capturing);
    // Pushes out text still held in the writer's buffer before the contents are read.
    capturing.getWriter().flush();
    return capturing.getContents();
  }
}
