package blackboard.platform.lifecycle.event.impl;

import blackboard.persist.DataType;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Base of the dispatchers that hand stored object lifecycle events to the listeners of one object
 * type: a subclass says which object type it handles, where its listeners come from and how a
 * stored event becomes its own kind of event.
 *
 * @param <E> the kind of event the listeners receive
 * @param <L> the kind of listener
 */
public abstract class BaseObjectLifecycleEventDispatcherAdapterImpl<E extends BaseLifecycleEvent, L extends ObjectLifecycleEventListener<E>>
{
  /**
   * @param eventSourceType the data type of the object an event happened to
   * @return whether this dispatcher's listeners receive events of that object type
   */
  public abstract boolean canHandle( DataType eventSourceType );

  /**
   * @return the listeners to notify
   */
  public abstract Collection<L> getListeners();

  /**
   * Turns a stored event into the event the listeners receive.
   */
  public abstract E transformEvent( ObjectLifecycleEvent event );

  /**
   * Hands a stored event to every listener when this dispatcher handles its object type. A
   * listener that fails is logged and the others still get the event.
   *
   * @param event a stored event
   * @return the number of listeners that processed the event
   */
  public int dispatch( ObjectLifecycleEvent event )
  {
    // Other object types get no transform call, and the result is 0.
    if ( !canHandle( event.getObjectType() ) )
    {
      return 0;
    }
    // The event is transformed once, and every listener receives the same instance.
    E transformed = transformEvent( event );
    int processed = 0;
    for ( L listener : getListeners() )
    {
      try
      {
        // A listener that returns false is not counted, but it is not treated as an error.
        if ( listener.processEvent( transformed ) )
        {
          processed++;
        }
      }
      catch ( Exception e )
      {
        LogServiceFactory.getInstance().logError( "Lifecycle event listener " + listener.getClass().getName()
                                                  + " failed on event " + event.getId(), e );
      }
    }
    return processed;
  }
}
