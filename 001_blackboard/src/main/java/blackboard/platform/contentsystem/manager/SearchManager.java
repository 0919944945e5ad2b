package blackboard.platform.contentsystem.manager;

/**
 * Searches the content system. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface SearchManager
{
}
