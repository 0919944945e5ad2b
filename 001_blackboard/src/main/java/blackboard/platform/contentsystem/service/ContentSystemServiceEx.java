package blackboard.platform.contentsystem.service;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;

/**
 * This interface extends ContentSystemService to expose advanced managers for content system.
 */
public interface ContentSystemServiceEx extends ContentSystemService

{
  /**
   * Each getter exposes one advanced manager of the content system; ResourceUtil picks between the
   * private and the regular document manager when resolving course-relative paths.
   */
  public BookmarkManager getBookmarkManager();

  public ResourceLinkManager getResourceLinkManager();

  public DocumentManagerEx getDocumentManagerEx();

  public SecurityManagerEx getSecurityManagerEx();

  public ArtifactDocumentManager getArtifactDocumentManager();

  public MetadataManager getMetadataManager();

  public PrivateDocumentManager getPrivateDocumentManager();

  public BrandingDocumentManager getBrandingDocumentManager();

  public NavigationManager getNavigationManager();
  
  public AvatarDocumentManager getAvatarDocumentManager();

  /**
   * Several of the checks that follow gate features on the state of the content system, so callers
   * test them before reaching for the managers.
   */
  public boolean isContentSystemEnabled();

  public boolean isLive();

  public boolean isContentCollectionViewEnabled();
  
  public boolean isFileManagerAvailableToUser();
  
  public boolean canSaveArtifactFiles();
  
  /**
   * Commit any transaction in progress.
   * 
   * @throws PersistenceException
   *           if an error occurs
   */
  public void commitTransaction() throws PersistenceException;

  /**
   * Rollback any transaction in progress.
   */
  public void rollbackTransaction();

  /**
   * Purges the xythos context and related resources.
   */
  public void purgeXythosContext();
  
  /**
   * Sets content system enabled.
   * 
   * @param isEnabled
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException,
      ValidationException;
  
  /**
   * Checks whether the path passed in is a content system path.
   * 
   * @param path
   * @return true if the path is a content system path.
   */
  public boolean isContentSystemPath(String path);
  
  /**
   * Fetch the mime type for a given filename. 
   * @param fileName
   * @return Mime type
   */
  public String getMimeType(String fileName);
}
