package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

import java.util.EventListener;

/**
 * Base of the listeners that monitors notify. A listener that also implements
 * {@link MonitorEventFilter} receives only the events it accepts.
 */
@PublicAPI
public interface MonitorListener extends EventListener
{
}
