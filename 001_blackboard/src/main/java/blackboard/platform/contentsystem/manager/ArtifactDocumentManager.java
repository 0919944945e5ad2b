package blackboard.platform.contentsystem.manager;

/**
 * Document manager of the content system for the artifacts users keep (portfolio files). The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface ArtifactDocumentManager extends IDocumentManager
{
}
