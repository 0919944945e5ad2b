/*
 * Relays announcement changes to extensions. Each public method wraps one handler call in a lambda
 * and hands it to fire, which fetches the handlers registered at EXTENSION_POINT on every call
 * rather than caching them, so handlers registered later are still reached. A RuntimeException
 * from a handler is logged with the handler's class name; Errors are not caught.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Tells the {@link AnnouncementEventHandler} extensions about announcement changes. A failing
 * handler is logged and does not keep the others from being told.
 */
public class AnnouncementEventManager
{
  public static final String EXTENSION_POINT = "blackboard.platform.announcementEventHandler";

  public static final IFactory<AnnouncementEventManager> Factory = SingletonFactory.getFactory(new AnnouncementEventManager());

  public void registerAnnouncementAdded(Announcement announcement)
  {
    fire(h -> h.announcementAdded(announcement));
  }

  public void registerAnnouncementUpdated(Announcement announcement)
  {
    fire(h -> h.announcementUpdated(announcement));
  }

  public void registerAnnouncementRemoved(Id announcementId)
  {
    fire(h -> h.announcementRemoved(announcementId));
  }

  private void fire(Consumer<AnnouncementEventHandler> event)
  {
    Collection<AnnouncementEventHandler> handlers = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
    for (AnnouncementEventHandler handler : handlers)
    {
      // Because the try sits inside the loop, handlers after a failing one still receive the
      // event, in the registry's iteration order.
      try
      {
        event.accept(handler);
      }
      catch (RuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Announcement event handler failed: " + handler.getClass().getName(), e);
      }
    }
  }
}
