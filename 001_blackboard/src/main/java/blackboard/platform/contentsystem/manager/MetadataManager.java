package blackboard.platform.contentsystem.manager;

/**
 * Manages the metadata of content system resources. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface MetadataManager
{
}
