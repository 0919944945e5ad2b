package blackboard.platform.rest.content;

/**
 * Read-only facts about a content item that a handler adds to it for display (handlers that have
 * such facts implement it with their own fields; the base provider has none).
 */
public interface ContentGenericReadonlyData
{
}
