/*
 * Runs one request through RequestSessionFilter with a chain that records the thread's current
 * context. It then checks that this context was set, is stored on the request as bbContext and has
 * a virtual installation, that the request encoding became UTF-8, and that no context stays set
 * once doFilter returns.
 */
package blackboard.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A request through RequestSessionFilter gets its own context for the time it is handled.
 */
class RequestSessionFilterTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
    // Clears the context left by platform start, so the final isContextSet check reflects only
    // what the filter leaves behind.
    ContextManagerFactory.getInstance().purgeContext();
  }

  @Test
  void requestHasContextWhileHandledAndNoneAfter() throws Exception
  {
    ServletMocks.Request request = new ServletMocks.Request( "GET", "/webapps/portal/execute/tabs/tabAction" );
    ServletMocks.Response response = new ServletMocks.Response();
    AtomicReference<Context> seen = new AtomicReference<>();
    RequestSessionFilter filter = new RequestSessionFilter();
    filter.init( null );
    filter.doFilter( request.proxy(), response.proxy(),
                     ( req, res ) -> seen.set( ContextManagerFactory.getInstance().getContext() ) );

    assertNotNull( seen.get() );
    // The same object, not an equal copy, must be on the request under bbContext.
    assertSame( seen.get(), request.attributes.get( "bbContext" ) );
    assertNotNull( seen.get().getVirtualInstallation() );
    assertEquals( "UTF-8", request.characterEncoding );
    // The filter must release the context on return; otherwise the thread would still hold this
    // request's context after the request.
    assertFalse( ContextManagerFactory.getInstance().isContextSet() );
  }
}
