/*
 * Starts the web application by calling the services listener and then the filter registration
 * listener on a mocked servlet context. It then checks the registered filter names, their order
 * and the last filter's URL pattern. The other tests call single filters directly. run expects a
 * filter to answer a forged request itself without passing it on. The clean-request test runs five
 * filters in turn on one request and response, checks that each passes the request on, and checks
 * the headers and encoding they leave.
 */
package blackboard.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.platform.BbServiceManager;
import blackboard.test.servlet.ServletMocks;

import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application's start (services, then filter registration) and the request filters on
 * requests made with the servlet mocks.
 */
class RequestFiltersTest
{
  /**
   * Shared mocked context; filterNames() and filters record the registrations made by
   * FilterRegistrationListener.
   */
  private static ServletMocks.Context _context;

  @BeforeAll
  static void startWebApplication()
  {
    _context = new ServletMocks.Context();
    // Init parameter from which the services listener takes its home directory, here a relative
    // path.
    _context.initParams.put( BbServiceManagerListener.HOME_PARAMETER, "../bbhome" );
    ServletContextEvent event = new ServletContextEvent( _context.proxy() );
    new BbServiceManagerListener().contextInitialized( event );
    // Both listeners get the same event, so the filters are registered on the same mocked context
    // the services started on.
    new FilterRegistrationListener().contextInitialized( event );
  }

  @Test
  void listenersStartServicesAndRegisterFiltersInOrder()
  {
    assertEquals( BbServiceManager.State.RUNNING, BbServiceManager.getState() );
    // The list is compared as a whole, so an added, dropped or reordered filter fails the test.
    List<String> expected = Arrays.asList( "RequestClassParamFilter", "RequestSecurityFilter", "RequestSessionFilter",
                                           "ContentIsolationFilter", "DirectRequestValidationFilter",
                                           "XssInputValidationFilter", "InvalidXmlServletFilter", "XssServletFilter",
                                           "ContentTypeFilter", "B2ContextFilter", "DevNonceFilter",
                                           "WebDAVResponseFilter" );
    assertEquals( expected, _context.filterNames() );
    // Only the last registration's patterns are checked: expected.size() - 1 is 11,
    // WebDAVResponseFilter, mapped to "/".
    assertEquals( Arrays.asList( "/" ), _context.filters.get( expected.size() - 1 ).patterns );
  }

  @Test
  void validationFiltersRefuseForgedRequests() throws Exception
  {
    // A parameter name that walks to class.classLoader is refused with 400, and run also asserts
    // the chain was never called.
    assertEquals( 400, run( new RequestClassParamFilter(), new ServletMocks.Request( "POST", "/save" )
        .param( "user.class.classLoader", "x" ) ).status );
    // A parameter name holding markup is refused in the same way.
    assertEquals( 400, run( new XssInputValidationFilter(), new ServletMocks.Request( "GET", "/list" )
        .param( "<script>", "1" ) ).status );
    // A direct request into WEB-INF gets 404 rather than 400.
    assertEquals( 404, run( new DirectRequestValidationFilter(), new ServletMocks.Request( "GET", "/WEB-INF/web.xml" ) ).status );
    // The OPTIONS request is answered by the filter itself, with a DAV header of 1,2.
    ServletMocks.Response dav = run( new WebDAVResponseFilter(), new ServletMocks.Request( "OPTIONS", "/" ) );
    assertEquals( "1,2", dav.headers.get( "DAV" ) );
  }

  @Test
  void pathParameterDoesNotHideIncludeOnlyFile() throws Exception
  {
    // A ;v=1 path parameter inside the path must not change the outcome: the .jspf file is still
    // refused with 404.
    assertEquals( 404, run( new DirectRequestValidationFilter(), new ServletMocks.Request( "GET", "/webapps/x;v=1/part.jspf" ) ).status );
  }

  @Test
  void cleanRequestPassesWithSecurityHeaders() throws Exception
  {
    ServletMocks.Request request = new ServletMocks.Request( "GET", "/webapps/portal/index.jsp" ).param( "course_id", "_1_1" );
    ServletMocks.Chain chain = new ServletMocks.Chain();
    ServletMocks.Response response = new ServletMocks.Response();
    for ( Filter f : new Filter[] { new RequestClassParamFilter(), new XssInputValidationFilter(),
                                    new DirectRequestValidationFilter(), new ContentTypeFilter(),
                                    new RequestSecurityFilter() } )
    {
      f.init( null );
      // A fresh chain for each filter, so calls counts only that filter. Request and response are
      // shared, so headers and encoding set by earlier filters build up.
      chain = new ServletMocks.Chain();
      f.doFilter( request.proxy(), response.proxy(), chain );
      assertEquals( 1, chain.calls, f.getClass().getSimpleName() );
    }
    // None of the five filters set an error status. The asserted headers and the UTF-8 request
    // encoding come from the filters above, and Strict-Transport-Security must stay unset.
    assertEquals( HttpServletResponse.SC_OK, response.status );
    assertEquals( "nosniff", response.headers.get( "X-Content-Type-Options" ) );
    assertEquals( "CP=\"CAO PSA OUR\"", response.headers.get( "P3P" ) );
    assertNull( response.headers.get( "Strict-Transport-Security" ) );
    assertEquals( "UTF-8", request.characterEncoding );
  }

  /**
   * Runs one filter on a fresh response and chain and asserts the request was not passed on, so
   * callers can check the status or headers that the filter wrote itself.
   */
  private static ServletMocks.Response run( Filter filter, ServletMocks.Request request ) throws Exception
  {
    ServletMocks.Response response = new ServletMocks.Response();
    ServletMocks.Chain chain = new ServletMocks.Chain();
    filter.init( null );
    filter.doFilter( request.proxy(), response.proxy(), chain );
    assertEquals( 0, chain.calls );
    return response;
  }
}
