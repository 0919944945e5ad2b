package blackboard.platform.rest.file.attachment;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.util.StringUtil;

/**
 * File attachment callback of a content item: the item's files are kept in the course files under
 * the item's folder, and each is recorded as a ContentFile of the item (the parent of the file's
 * resource link).
 */
public class UltraAttachmentToContentCallback implements UltraFileAttachmentCallback
{
  /**
   * Subfolder of the item's folder that holds the files embedded in the item's text.
   */
  private static final String EMBEDDED_SUBFOLDER = "/embedded";

  protected final Content _content;

  public UltraAttachmentToContentCallback( Content content )
  {
    _content = content;
  }

  /**
   * @return the item's folder, relative to the course's root folder
   */
  @Override
  public String getToolPath( Course course ) throws FileSystemException, PersistenceException
  {
    CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager( Content.DATA_TYPE );
    String contentDir = cMgr.getWebRootDirectory( course.getId(), _content.getId() );
    String courseRoot = FileSystemServiceFactory.getInstance().getFileManager( Course.DATA_TYPE ).getWebRootDirectory( course.getId() );
    // Cuts the course root out of the item's directory, then turns backslashes into forward
    // slashes. Example: root "C:\data\c1" and item directory "C:\data\c1\items\5" give "/items/5".
    return StringUtil.replace( StringUtil.replace( contentDir, courseRoot, "" ), "\\", "/" );
  }

  @Override
  public String getEmbeddedToolPath( Course course ) throws FileSystemException, PersistenceException
  {
    String toolPath = getToolPath( course );
    // Drops one trailing slash so the path does not get a double slash: "/items/5/" gives
    // "/items/5/embedded".
    if ( toolPath.endsWith( "/" ) )
    {
      toolPath = toolPath.substring( 0, toolPath.length() - 1 );
    }
    return toolPath + EMBEDDED_SUBFOLDER;
  }

  /**
   * Records the stored file as a content file of the item (a link to the content system file).
   */
  @Override
  public void createToolToFileAssociations( Course course, Resource csFile, String linkName )
      throws PersistenceException, ValidationException
  {
    // The content file stores a URL built from the file's permanent id, not the file's path.
    String xythosIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager().getXythosIdUrl( csFile.getPermanentId() );
    CourseContentManagerFactory.getInstance().createContentFile( _content, xythosIdUrl, linkName, csFile.getFileSize(),
                                                                 ContentFile.Action.LINK, AbstractContentFile.StorageType.CS );
  }

  /**
   * @param existingFileReference external id of the ContentFile
   * @param deleteFile ignored: the file usage manager removes stored files that nothing refers to
   */
  @Override
  public void deleteFileAssociation( Course course, String existingFileReference, boolean deleteFile ) throws Exception
  {
    removeContentFile( course.getId(), Id.generateId( ContentFile.DATA_TYPE, existingFileReference ) );
  }

  /**
   * Removes the resource links of the parent and, when the parent is a file of the item, its
   * ContentFile row.
   */
  @Override
  public void deleteFileAssociation( Id courseId, Id bbToolId, Id parentIdOfResourceLink, String resourceId, boolean deleteFile )
      throws PersistenceException, FileSystemException
  {
    // Falls back to the item's own course when the given course id is not a valid key. deleteFile
    // is ignored here as well.
    removeContentFile( Id.isValidPkId( courseId ) ? courseId : _content.getCourseId(), parentIdOfResourceLink );
  }

  private static void removeContentFile( Id courseId, Id parentId ) throws PersistenceException
  {
    // Links are removed for every kind of parent. Only a ContentFile parent also has a row of its
    // own to delete.
    getResourceLinkManager().unregisterResourceLinks( courseId, parentId );
    if ( ContentFile.DATA_TYPE.equals( parentId.getDataType() ) )
    {
      // A row that is already gone is not an error, so removing the same file twice does not fail.
      try
      {
        ContentFileDbPersister.Default.getInstance().deleteById( parentId );
      }
      catch ( KeyNotFoundException e )
      {
        // already removed with an earlier link of the same file
      }
    }
  }

  private static ResourceLinkManager getResourceLinkManager()
  {
    return ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
  }
}
