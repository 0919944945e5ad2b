/*
 * Drives the LTI 1.1 outcomes path end to end over real HTTP on the loopback interface. Setup
 * saves an LTI domain with a key and secret, ties a ten-point column to it and builds the
 * student's sourcedId for that column. A short-lived JDK HttpServer receives the signed POX
 * requests from the outcomes client. It passes the raw body and Authorization header to
 * LTI11GradeServlet through proxy request and response objects, then returns whatever the servlet
 * wrote. A replaceResult of 0.75 followed by readResult must give back 0.75.
 */
package blackboard.platform.gradebook2.lti;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.blti.outcomes.provider.HttpOutcomesConnection;
import blackboard.blti.outcomes.provider.POXOutcomesRequest;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.persist.Id;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A tool of a column's LTI domain posts signed POX replaceResult and readResult messages for a
 * student's sourcedId to the outcomes servlet; the handler stores the ratio as points of the column
 * and reads it back.
 */
class LTI11GradableContentRequestHandlerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void replaceThenReadResultOfSignedRequests() throws Exception
  {
    // One nanoTime key serves as course id, user name, domain key and host prefix, so reruns don't
    // collide.
    String key = "lti" + System.nanoTime();
    Id courseId = GradebookTestData.course( key, null );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( key, "Tool" ) );
    BasicLTIDomainConfig domain = new BasicLTIDomainConfig();
    domain.setKey( key );
    // The client connection below signs its requests with this same key and secret.
    domain.setSecret( "secret" );
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setDomain( key + ".tool.test" );
    domain.setPrimaryHost( host );
    BasicLTIDomainConfigManagerFactory.getInstance().save( domain );
    GradableItem item = GradebookTestData.column( courseId, "LTI tool", "10" );
    item.setLtiDomainId( domain.getId() );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    String sourcedId = GradableContentSourcedIdResolver.toSourcedId( membershipId, item.getId() );

    // Port 0 lets the OS choose a free port, which is read back on the next line to build the URL;
    // a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/outcomes";
    server.createContext( "/outcomes", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
      StringWriter out = new StringWriter();
      // The proxy request reports POST and the same URL the client posted to, along with the
      // client's Authorization header, so the servlet sees the request as it was signed.
      new LTI11GradeServlet().doPost( request( url, auth, body ), response( out ) );
      byte[] answer = out.toString().getBytes( StandardCharsets.UTF_8 );
      // Status 200 and the exact byte length are always sent first; any status the servlet sets is
      // not forwarded, because the response proxy ignores every call but getWriter.
      exchange.sendResponseHeaders( 200, answer.length );
      exchange.getResponseBody().write( answer );
      exchange.close();
    } );
    server.start();
    try
    {
      HttpOutcomesConnection conn = new HttpOutcomesConnection( url, key, "secret" );
      // 0.75 is a ratio of the column's 10 points, so 7.5 points are stored; readResult hands the
      // value back as the same ratio.
      POXOutcomesRequest.newReplaceResult( sourcedId, 0.75 ).send( conn );
      assertEquals( 0.75, POXOutcomesRequest.newReadResult( sourcedId ).send( conn ) );
    }
    finally
    {
      // stop(0) shuts down without waiting for open exchanges and runs even when the assertion
      // fails.
      server.stop( 0 );
    }
  }

  /**
   * Builds the request as a dynamic proxy: only the methods named in the switch return values, and
   * every other method returns null.
   */
  private static HttpServletRequest request( String url, String auth, byte[] body )
  {
    ByteArrayInputStream in = new ByteArrayInputStream( body );
    ServletInputStream stream = new ServletInputStream()
    {
      public int read() { return in.read(); }
      // isFinished turns true once the buffered body has been fully read.
      public boolean isFinished() { return in.available() == 0; }
      public boolean isReady() { return true; }
      public void setReadListener( ReadListener l ) { }
    };
    return (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
      ( p, m, a ) -> switch ( m.getName() )
      {
        case "getInputStream" -> stream;
        case "getCharacterEncoding" -> "UTF-8";
        case "getMethod" -> "POST";
        case "getRequestURL" -> new StringBuffer( url );
        // Only the Authorization header is listed, and both lookups match its name
        // case-insensitively, as HTTP header names are.
        case "getHeaderNames" -> Collections.enumeration( Collections.singletonList( "Authorization" ) );
        case "getHeaders" -> Collections.enumeration( "Authorization".equalsIgnoreCase( (String) a[ 0 ] )
                                                      ? Collections.singletonList( auth ) : Collections.emptyList() );
        case "getHeader" -> "Authorization".equalsIgnoreCase( (String) a[ 0 ] ) ? auth : null;
        // No parameters, since the POX message travels in the body rather than as form fields.
        case "getParameterMap" -> Collections.emptyMap();
        case "getParameterNames" -> Collections.emptyEnumeration();
        default -> null;
      } );
  }

  private static HttpServletResponse response( StringWriter out )
  {
    // Everything the servlet prints lands in out, which the server handler above turns into the
    // HTTP reply.
    PrintWriter writer = new PrintWriter( out, true );
    return (HttpServletResponse) Proxy.newProxyInstance( HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
      ( p, m, a ) -> "getWriter".equals( m.getName() ) ? writer : null );
  }
}
