package blackboard.platform.events;

/**
 * Marks the interfaces of handlers that building blocks register at an extension point to be told of
 * platform events; a {@link BaseEventManager} calls them.
 */
public interface EventHandler
{
}
