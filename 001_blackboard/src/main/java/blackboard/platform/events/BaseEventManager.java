package blackboard.platform.events;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the managers that pass platform events to the handlers registered at an extension point.
 *
 * @param <T> the handler interface
 */
public abstract class BaseEventManager<T extends EventHandler>
{
  /**
   * @return the id of the extension point the handlers are registered at
   */
  protected abstract String getExtensionName();

  /**
   * @return the handlers registered at the extension point now, in registration order
   */
  protected List<T> getHandlers()
  {
    Collection<T> handlers = ExtensionRegistryFactory.getInstance().getExtensions(getExtensionName());
    // The list is a copy, so callers may change it and later registrations do not show in it. A
    // null from the registry becomes an empty list.
    return (handlers == null) ? new ArrayList<T>() : new ArrayList<T>(handlers);
  }
}
