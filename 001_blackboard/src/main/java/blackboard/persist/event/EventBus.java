package blackboard.persist.event;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Delivers persist events in the running JVM: every listener subscribed for a DataType is called,
 * in subscription order, with each event emitted for that DataType. Listeners stay subscribed for
 * the life of the JVM. A failing listener is logged and does not keep the others from running.
 */
public final class EventBus
{
  /**
   * A concurrent map and copy-on-write lists let listeners subscribe while events are being
   * emitted. An emit walks the list as it was when it began, so a listener added during delivery
   * misses that event.
   */
  private static final Map<DataType, List<Consumer<PersistEvent<?>>>> LISTENERS = new ConcurrentHashMap<>();

  private EventBus()
  {
  }

  /**
   * Subscribes a listener to the events of the DataType of the given event.
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public static <T extends Identifiable> void on( PersistEvent<T> event, Consumer<PersistEvent<T>> listener )
  {
    // The list for a DataType is created once, atomically. The raw cast holds only while every
    // event emitted for this DataType carries a payload of the listener's T.
    LISTENERS.computeIfAbsent( event.getDataType(), k -> new CopyOnWriteArrayList<>() )
        .add( (Consumer) listener );
  }

  /**
   * Calls the listeners of the event's DataType with the event.
   */
  public static <T extends Identifiable> void emit( PersistEvent<T> event )
  {
    List<Consumer<PersistEvent<?>>> listeners = LISTENERS.get( event.getDataType() );
    // No listener was ever subscribed for this DataType, so nothing is called.
    if ( listeners == null )
    {
      return;
    }
    // A listener subscribed twice is called twice.
    for ( Consumer<PersistEvent<?>> l : listeners )
    {
      try
      {
        l.accept( event );
      }
      catch ( RuntimeException e )
      {
        // Only RuntimeExceptions are caught; an Error stops delivery to the remaining listeners.
        LogServiceFactory.getInstance().logError( "Persist event listener failed for " + event, e );
      }
    }
  }
}
