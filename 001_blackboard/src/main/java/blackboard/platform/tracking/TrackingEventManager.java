package blackboard.platform.tracking;

import blackboard.platform.tracking.data.TrackingEvent;

/**
 * Records user activity (see {@link TrackingEvent}).
 */
public interface TrackingEventManager
{
  /**
   * Records the event.
   */
  void postTrackingEvent( TrackingEvent event );

  /**
   * Records the event when the item it is about has statistics tracking on.
   *
   * @param event the event
   * @param isTracked whether the item is tracked; when false nothing is recorded
   */
  void postTrackingEvent( TrackingEvent event, boolean isTracked );
}
