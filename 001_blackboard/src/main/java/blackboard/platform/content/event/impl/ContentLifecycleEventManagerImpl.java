/*
 * Each of the four fire methods wraps its listener hook in a lambda and passes it to one shared
 * loop, which looks up the bound listeners again on every event.
 */
package blackboard.platform.content.event.impl;

import blackboard.data.content.Content;
import blackboard.platform.content.event.ContentLifecycleEventListener;
import blackboard.platform.content.event.ContentLifecycleEventManager;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Calls each listener of the extension point blackboard.platform.contentLifecycleEventListener, in
 * the order they are bound. A listener that fails is logged and the others are still called, so a
 * listener cannot stop the content change.
 */
public class ContentLifecycleEventManagerImpl implements ContentLifecycleEventManager
{
  public static final String EXTENSION_POINT = "blackboard.platform.contentLifecycleEventListener";

  /**
   * Lets each fire method pass its hook as a lambda that throws a checked Exception, which the
   * java.util.function interfaces do not allow.
   */
  private interface Call
  {
    void on( ContentLifecycleEventListener listener ) throws Exception;
  }

  @Override
  public void fireBeforeUpdate( Content content )
  {
    fire( "beforeUpdate", l -> l.beforeUpdate( content ) );
  }

  @Override
  public void fireAfterPersist( Content oldContent, Content newContent )
  {
    fire( "afterPersist", l -> l.afterPersist( oldContent, newContent ) );
  }

  @Override
  public void fireBeforeRemove( Content content )
  {
    fire( "beforeRemove", l -> l.beforeRemove( content ) );
  }

  @Override
  public void fireAfterRemove( Content content )
  {
    fire( "afterRemove", l -> l.afterRemove( content ) );
  }

  private void fire( String event, Call call )
  {
    // Fetched from the registry on each event rather than kept in a field.
    Collection<ContentLifecycleEventListener> listeners =
        ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
    for ( ContentLifecycleEventListener listener : listeners )
    {
      // The try sits inside the loop, not around it, so one failing listener does not keep the
      // remaining ones from being called.
      try
      {
        call.on( listener );
      }
      catch ( Exception e )
      {
        // The event name in the message tells which hook failed.
        LogServiceFactory.getInstance().logError( "Content lifecycle listener " + listener.getClass().getName()
                                                  + " failed on " + event, e );
      }
    }
  }
}
