/*
 * Checks that a receipt message added while the filter handles one request is read back by a later
 * request carrying the same session cookie. Setup starts the platform, clears any context left on
 * the thread, deletes a leftover session row and inserts a session row for the administrator under
 * SESSION. The same delete runs again after all tests. Both requests pass through one
 * RequestSessionFilter, and the chain lambdas do the page work.
 */
package blackboard.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.ReceiptOptions;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An inline receipt added while one request is handled is kept in the user's session and shown by
 * the next request of that session.
 */
class InlineReceiptUtilTest
{
  /**
   * Session key that is written to the md5 column of the sessions table and sent as the session
   * cookie value; cleanUp deletes rows by it.
   */
  private static final String SESSION = "h9webreceiptsession0000000000001";

  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
    // Clears the context that platform start left on this thread, so each filter call begins with
    // none set.
    ContextManagerFactory.getInstance().purgeContext();
    // Runs before the insert, so the insert starts with no row holding this key.
    cleanUp();
    // the session of a logged-in administrator, as the login application leaves it
    new JdbcQueryHelper( "INSERT INTO sessions (user_id, md5, user_id_pk1, user_id_sos_id_pk2)"
                         + " SELECT user_id, ?, pk1, 1 FROM users WHERE user_id = 'administrator'" ).setString( 1, SESSION ).executeUpdate();
  }

  @AfterAll
  static void cleanUp()
  {
    new JdbcQueryHelper( "DELETE FROM sessions WHERE md5 = ?" ).setString( 1, SESSION ).executeUpdate();
  }

  @Test
  void receiptOfOneRequestIsShownByTheNext() throws Exception
  {
    RequestSessionFilter filter = new RequestSessionFilter();
    filter.init( null );
    ServletMocks.Request save = new ServletMocks.Request( "POST", "/webapps/blackboard/content/save" );
    save.cookies.add( new Cookie( RequestSessionFilter.SESSION_COOKIE, SESSION ) );
    ServletMocks.Response saved = new ServletMocks.Response();
    // The receipt is added inside the chain, while the filter is handling the request;
    // addSuccessReceiptToRequest gets no request argument, so it depends on what the filter has
    // set up for the running request.
    filter.doFilter( save.proxy(), saved.proxy(),
                     ( req, res ) -> InlineReceiptUtil.addSuccessReceiptToRequest( "Item saved." ) );

    ServletMocks.Request next = new ServletMocks.Request( "GET", "/webapps/blackboard/content/list" );
    next.cookies.add( new Cookie( RequestSessionFilter.SESSION_COOKIE, SESSION ) );
    AtomicReference<ReceiptOptions> shown = new AtomicReference<>();
    filter.doFilter( next.proxy(), new ServletMocks.Response().proxy(),
                     ( req, res ) -> shown.set( InlineReceiptUtil.getReceiptFromRequest( next.proxy() ) ) );

    // One message, the one saved by the first request and nothing else.
    assertEquals( 1, shown.get().getMessages().size() );
    assertEquals( "Item saved.", shown.get().getMessages().get( 0 ).getMessage() );
  }
}
