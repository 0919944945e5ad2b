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

  /**
   * Records a page view: the user, course and group of the context, the navigation item's handle
   * (or the given one when there is no control) and the session.
   *
   * @param navItemHandle handle of the page's navigation item; used when nic is null
   * @param nic the page's navigation item control; may be null
   * @param pageContext the JSP page being viewed; its request URI is recorded when there is no
   *          handle
   * @param type PAGE_ACCESS or COURSE_ACCESS
   */
  void postWebTrackingEvent( String navItemHandle, blackboard.data.navigation.NavigationItemControl nic,
                             blackboard.platform.context.Context ctx, javax.servlet.jsp.PageContext pageContext,
                             TrackingEvent.Type type );
}
