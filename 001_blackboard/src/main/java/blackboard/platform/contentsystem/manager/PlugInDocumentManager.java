package blackboard.platform.contentsystem.manager;

/**
 * Document manager of the content system for the folders of plug-ins. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface PlugInDocumentManager extends IDocumentManager
{
}
