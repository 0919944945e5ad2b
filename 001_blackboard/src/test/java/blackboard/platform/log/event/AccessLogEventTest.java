/*
 * Builds a Tomcat request and response by hand around Coyote objects and turns them into an
 * AccessLogEvent. Each field the event read is checked, and the event is then fed to an
 * AccessLogEventListener. The response's output buffer is a stub that reports a fixed byte count,
 * which becomes the event's bytes sent.
 */
package blackboard.platform.log.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.junit.jupiter.api.Test;

/**
 * Tomcat's request and response become an access log event, and the response time listener counts
 * the events of ordinary responses.
 */
class AccessLogEventTest
{
  @Test
  void requestBecomesEventThatTheListenerCounts() throws InterruptedException
  {
    // Method, path, query, protocol and headers are set on the Coyote request, which the connector
    // Request then wraps.
    org.apache.coyote.Request coyoteRequest = new org.apache.coyote.Request();
    coyoteRequest.method().setString( "GET" );
    coyoteRequest.requestURI().setString( "/webapps/blackboard/execute/courseMain" );
    coyoteRequest.queryString().setString( "course_id=_5_1" );
    coyoteRequest.protocol().setString( "HTTP/1.1" );
    coyoteRequest.getMimeHeaders().addValue( "User-Agent" ).setString( "curl/8" );
    // The event's session id is this cookie's value.
    coyoteRequest.getMimeHeaders().addValue( "Cookie" ).setString( "session_id=ABC123" );
    Request request = new Request( new Connector( "HTTP/1.1" ) );
    request.setCoyoteRequest( coyoteRequest );
    // The user id comes from this request attribute, turned into text.
    request.setAttribute( "user-pk1", 7 );
    org.apache.coyote.Response coyoteResponse = new org.apache.coyote.Response();
    // Stub buffer: writes accept everything, and the written count is fixed at 1200, the figure
    // the event must report.
    coyoteResponse.setOutputBuffer( new org.apache.coyote.OutputBuffer()
    {
      public int doWrite( java.nio.ByteBuffer chunk )
      {
        return chunk.remaining();
      }

      public long getBytesWritten()
      {
        return 1200L;
      }
    } );
    Response response = new Response();
    response.setCoyoteResponse( coyoteResponse );
    // A redirect status with a Location header, which the event reads as its redirect location.
    response.setStatus( 302 );
    response.setHeader( "Location", "/webapps/login/" );

    AccessLogEvent event = AccessLogEvent.buildEvent( request, response, 40L );
    assertEquals( "GET", event.getMethod() );
    assertEquals( "/webapps/blackboard/execute/courseMain", event.getPath() );
    assertEquals( "course_id=_5_1", event.getQuery() );
    assertEquals( 302, event.getStatus() );
    assertEquals( "/webapps/login/", event.getRedirectLocation() );
    assertEquals( "curl/8", event.getAgent() );
    assertEquals( "ABC123", event.getSessionId() );
    assertEquals( "7", event.getUserId() );
    assertEquals( 1200L, event.getBytesSent() );

    AccessLogEventListener listener = new AccessLogEventListener();
    // its first window roll runs at once on the listener's own thread and resets the count
    Thread.sleep( 300 );
    // onLogEvent returns false for this event yet counts it, leaving the counter at 1.
    assertFalse( listener.onLogEvent( event ) );
    assertEquals( 1, listener.getCounter() );
  }
}
