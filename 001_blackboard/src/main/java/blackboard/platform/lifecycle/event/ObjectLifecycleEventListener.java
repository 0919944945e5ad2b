package blackboard.platform.lifecycle.event;

/**
 * Receives the lifecycle events of one kind of object.
 *
 * @param <T> the kind of event
 */
public interface ObjectLifecycleEventListener<T extends BaseLifecycleEvent>
{
  /**
   * @param event the event to process
   * @return true if the event was processed
   * @throws Exception if processing failed
   */
  boolean processEvent(T event) throws Exception;
}
