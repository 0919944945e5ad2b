package blackboard.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * When two requests restore one proxy session at once, the second one's insert hits the unique
 * constraint of the secured session id, and it takes the row that the first one made.
 */
class CloudSessionFilterTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void secondRestoreOfOneSessionTakesTheFirstRow() throws Exception
  {
    // A random id keeps runs from meeting each other's session rows.
    String sessionId = UUID.randomUUID().toString().replace( "-", "" );
    Map<String, String> headers = Map.of( CloudSessionFilter.SESSION_ID_HEADER, sessionId );
    CloudSessionFilter filter = new CloudSessionFilter();
    try
    {
      BbSessionImpl first = filter.wrapRequest( new ServletMocks.Request( "GET", "/" ).proxy() ).resurrectBbSession( headers );
      // The same headers make the second restore's insert meet the row the first one made.
      BbSessionImpl second = filter.wrapRequest( new ServletMocks.Request( "GET", "/" ).proxy() ).resurrectBbSession( headers );
      // Equal keys show that the second restore took the first row instead of failing or making
      // another.
      assertEquals( first.getBbSessionKey(), second.getBbSessionKey() );
    }
    finally
    {
      // The row is deleted in finally so it does not remain when an assertion fails.
      new JdbcQueryHelper( "delete from sessions where secured_md5 = ?" ).setString( 1, sessionId ).executeUpdate();
    }
  }
}
