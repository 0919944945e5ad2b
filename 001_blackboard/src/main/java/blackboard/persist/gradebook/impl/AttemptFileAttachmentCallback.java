package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.rest.file.attachment.UltraFileAttachmentCallback;
import blackboard.util.StringUtil;

/**
 * File attachment callback of an assignment attempt: the attempt's files are kept in the course's
 * private storage under the attempt's folder, and each is recorded as an {@link AttemptFile} row
 * of the attempt, which is also the parent of the file's resource link.
 */
public class AttemptFileAttachmentCallback implements UltraFileAttachmentCallback
{
  /**
   * Added to the tool path after any trailing slash is cut, giving the folder of embedded files.
   */
  private static final String EMBEDDED_SUBFOLDER = "/embedded";

  private final Id _courseId;
  private final Id _attemptId;

  /**
   * @param courseId course of the attempt
   * @param attemptId the attempt
   */
  public AttemptFileAttachmentCallback(Id courseId, Id attemptId)
  {
    _courseId = courseId;
    _attemptId = attemptId;
  }

  /**
   * @return the folder of the attempt's student files, relative to the course's root folder
   */
  @Override
  public String getToolPath(Course course) throws FileSystemException, PersistenceException
  {
    GradebookFileManager gMgr = FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
    String attemptDir = gMgr.getWebAttemptDirectory(course.getId(), _attemptId, AttemptFile.FileType.STUDENT);
    String courseRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE)
        .getWebRootDirectory(course.getId());
    // Cutting the course root off the absolute attempt folder leaves a path relative to the
    // course. Backslashes become slashes so the result has the same form on every file system.
    // Example: root "/r/c1" and folder "/r/c1/gb/a7/" give "/gb/a7/".
    return StringUtil.replace(StringUtil.replace(attemptDir, courseRoot, ""), "\\", "/");
  }

  @Override
  public String getEmbeddedToolPath(Course course) throws FileSystemException, PersistenceException
  {
    String toolPath = getToolPath(course);
    // Exactly one trailing slash is dropped, so "/gb/a7/" becomes "/gb/a7/embedded" rather than
    // "/gb/a7//embedded".
    if (toolPath.endsWith("/"))
    {
      toolPath = toolPath.substring(0, toolPath.length() - 1);
    }
    return toolPath + EMBEDDED_SUBFOLDER;
  }

  /**
   * Records the stored file as a student file of the attempt and links the file to that record.
   */
  @Override
  public void createToolToFileAssociations(Course course, Resource csFile, String linkName) throws Exception
  {
    AttemptFile af = new AttemptFile();
    af.setAttemptId(_attemptId);
    af.setFileType(AttemptFile.FileType.STUDENT);
    // The name is the last path segment of the stored file's location. The link name falls back to
    // it when none is given.
    af.setName(getFileName(csFile.getLocation()));
    af.setLinkName(StringUtil.isEmpty(linkName) ? af.getName() : linkName);
    af.setSize(csFile.getFileSize());
    // The row must be persisted first, because its id becomes the parent of the resource link
    // registered below.
    AttemptFileDbPersister.Default.getInstance().persist(af);

    // The link is built from the file's permanent id, not from its location.
    String xythosIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
        .getXythosIdUrl(csFile.getPermanentId());
    getResourceLinkManager().registerResourceLink(course.getId(), af.getId(), xythosIdUrl);
  }

  /**
   * @param existingFileReference external id of the {@link AttemptFile} row
   * @param deleteFile ignored: the file usage manager removes stored files that nothing refers to
   */
  @Override
  public void deleteFileAssociation(Course course, String existingFileReference, boolean deleteFile) throws Exception
  {
    // The reference is the external string of an AttemptFile id, turned back into an Id of that
    // data type.
    Id attemptFileId = Id.generateId(AttemptFile.DATA_TYPE, existingFileReference);
    removeAttemptFile(course.getId(), attemptFileId);
  }

  /**
   * Removes the resource links of the parent and, when the parent is a file of the attempt, its
   * {@link AttemptFile} row.
   *
   * @param deleteFile ignored: the file usage manager removes stored files that nothing refers to
   */
  @Override
  public void deleteFileAssociation(Id courseId, Id bbToolId, Id parentIdOfResourceLink, String resourceId,
                                    boolean deleteFile) throws PersistenceException, FileSystemException
  {
    // A course id that is not a valid key falls back to the course this callback was built for.
    removeAttemptFile(Id.isValidPkId(courseId) ? courseId : _courseId, parentIdOfResourceLink);
  }

  private void removeAttemptFile(Id courseId, Id parentId) throws PersistenceException
  {
    // Links are removed for any parent type. Only an AttemptFile parent also has a row to delete.
    getResourceLinkManager().unregisterResourceLinks(courseId, parentId);
    if (AttemptFile.DATA_TYPE.equals(parentId.getDataType()))
    {
      try
      {
        AttemptFileDbPersister.Default.getInstance().deleteById(parentId);
      }
      catch (KeyNotFoundException e)
      {
        // Already removed with an earlier link of the same file.
      }
    }
  }

  private static ResourceLinkManager getResourceLinkManager()
  {
    return ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
  }

  private static String getFileName(String location)
  {
    int slash = location.lastIndexOf('/');
    // With no slash the whole location is the name. A trailing slash gives an empty name.
    return slash < 0 ? location : location.substring(slash + 1);
  }
}
