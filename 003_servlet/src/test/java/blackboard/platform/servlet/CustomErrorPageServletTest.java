/*
 * Calls the error page servlet's doGet directly with a mocked 404 request, then checks the text
 * written to the response body and the thread's context.
 */
package blackboard.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The error page servlet answers an error without the error application with the plain message,
 * and leaves no context on the thread.
 */
class CustomErrorPageServletTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void errorWithoutErrorApplicationGetsPlainMessage() throws Exception
  {
    ServletMocks.Request request = new ServletMocks.Request( "GET", "/webapps/portal/missing.jsp" );
    // A container sets this attribute on error dispatches; here it is set by hand to 404.
    request.attributes.put( "javax.servlet.error.status_code", 404 );
    ServletMocks.Response response = new ServletMocks.Response();

    new CustomErrorPageServlet().doGet( request.proxy(), response.proxy() );

    assertTrue( response.body.toString().contains( "error code 404 but no JSP has been configured" ), response.body.toString() );
    // Checked after doGet returns, so any context set while handling the error must have been
    // released.
    assertFalse( ContextManagerFactory.getInstance().isContextSet() );
  }
}
