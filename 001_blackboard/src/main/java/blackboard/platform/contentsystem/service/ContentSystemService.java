package blackboard.platform.contentsystem.service;

import blackboard.platform.CorePlatformService;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;

/**
 * Platform service giving access to the content system (an outside system, loaded by name by
 * ContentSystemServiceWrapper).
 */
public interface ContentSystemService extends CorePlatformService
{
  DocumentManager getDocumentManager();

  /**
   * This is declared as the basic SecurityManager type. SecurityManagerEx declares further checks
   * on top of it.
   */
  SecurityManager getSecurityManager();

  /**
   * @return the document manager of the session folders
   */
  SessionDocumentManager getSessionDocumentManager();

  SearchManager getSearchManager();

  /**
   * @return the document manager of the plug-in folders
   */
  PlugInDocumentManager getPlugInDocumentManager();
}
