/*
 * Supplies the default behaviour behind a content handler provider: saving, loading and deleting
 * course content, file attachments, attached forums, goal alignments, tool availability checks and
 * per-user completion state. Creates and updates both go through persistContent, which saves the
 * item and reloads it. It then handles the forum, embedded links or attachment moves, new
 * attachments, stale body links, the course menu entry and goal alignments, in that order. The
 * current course and request come from the shared context that ContextManagerFactory returns.
 * Subclasses change behaviour by overriding hooks such as supportsContentFileAttachments,
 * allowsMultipleFileAttachments, supportGoalAlignment and needToMoveAttachedFiles, which
 * persistContent and the attachment methods consult.
 */
package blackboard.platform.rest.content;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.AbstractContentFile.StorageType;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.ForumAttacherAction;
import blackboard.data.content.Link;
import blackboard.data.content.Link.ReferrerType;
import blackboard.data.content.datamanager.ContentStatusManagerFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Type;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.BbServiceException;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.content.UltraContentHelper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemenu.CourseTocManagerFactory;
import blackboard.platform.filesystem.CoreWysiwygText;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.UltraFileUsageManagerFactory;
import blackboard.platform.forms.ForumAttacher;
import blackboard.platform.goal.AlignmentManagerExtension;
import blackboard.platform.goal.GoalAlignmentData;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManagerFactory;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentHandlerException.ExceptionType;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.file.attachment.FileAttachmentsRuntimeException;
import blackboard.platform.rest.file.attachment.ParentOfResourcelink;
import blackboard.platform.rest.file.attachment.UltraAttachmentToContentCallback;
import blackboard.platform.rest.file.attachment.UltraFileAttachmentCallback;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtension;
import blackboard.platform.rest.file.attachment.UltraFileUsageManagerExtensionFactory;
import blackboard.platform.rest.publicapi.v1.content.ContentHandlerTOPubV1;
import blackboard.platform.rest.publicapi.v1.content.DefaultContentHandlerTOPubV1;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Most defaults here describe a plain item: no detail type, no file attachment support, multiple
 * attachments allowed when they are supported, and no goal alignment.
 */
public abstract class BaseContentHandlerProvider implements ContentHandlerProvider {

  /**
   * Returns false for every handle, so a subclass must override this to claim any handle.
   */
  @Override
  public boolean supportsContentHandler(String contentHandler) {
    return false;
  }

  /**
   * A null type means this provider reads no handler-specific detail payload.
   */
  @Override
  public Class<? extends ContentDetail> getContentDetailsType(String contentHandler) {
    return null;
  }

  @Override
  public Class<? extends ContentHandlerTOPubV1> getContentHandlerTOPubV1Type(String contentHandler) {
    return DefaultContentHandlerTOPubV1.class;
  }

  /**
   * Builds the instance by reflection from getContentHandlerTOPubV1Type, so overriding that method
   * also changes what is built here. The type needs an accessible no-arg constructor; otherwise
   * the reflection exceptions reach the caller.
   */
  @Override
  public ContentHandlerTOPubV1 getContentHandlerTOPubV1Instance(String contentHandler) throws IllegalAccessException, InstantiationException {
    return getContentHandlerTOPubV1Type(contentHandler).newInstance();
  }

  @Override
  public ContentDetail getContentDetails(Content content) throws ContentHandlerException {
    return null;
  }

  @Override
  public String getContentDetailsURL(Content content) {
    return null;
  }

  /**
   * Create and update share persistContent and ignore contentDetails; persistContent itself
   * decides between insert and update from the content id.
   */
  @Override
  public void createContent(Content content, ContentDetail contentDetails, ContentDetailOwner contentDetailOwner) throws ContentHandlerException {
    persistContent(content, contentDetailOwner);
  }

  @Override
  public void updateContent(Content content, ContentDetail contentDetails, ContentDetailOwner contentDetailOwner) throws ContentHandlerException {
    persistContent(content, contentDetailOwner);
  }

  /**
   * The entitlement check runs before anything is read or removed, so an unentitled caller changes
   * nothing.
   */
  @Override
  public void deleteContent(Id contentId, Map<String,String> allRequestParams) throws ContentHandlerException {

    if (!CourseEntitlement.DELETE_COURSE_CONTENT.isEntitled()) {
      throw new ContentHandlerException("User not authorized to delete content items", ExceptionType.NotEntitled);
    }

    try {

      // Boolean.parseBoolean is true only for "true" in any letter case, so a missing key or a
      // value such as "yes" leaves this false.
      boolean deleteGrades = Boolean.parseBoolean(allRequestParams.get("deleteGrades"));

      // Grades are also deleted when the caller did not ask for it but the content's gradable item
      // has no grades. With a gradable item holding grades the flag stays false, and with no
      // gradable item it stays false.
      if (!deleteGrades) {
        GradableItem gradableItem = GradableItemDAO.get().loadByContentId(contentId);

        if (gradableItem != null && !gradableItem.hasGrades()) {
          deleteGrades = true;
        }
      }

      //Delete the attachments
      deleteAttachments(contentId);

      //delete the attached forum
      deleteForumAttached(contentId);

      //delete the content
      Content contentObj = CourseContentManagerFactory.getInstance().getContent(contentId);
      CourseContentManagerFactory.getInstance().removeContent(contentObj, deleteGrades);

    }
    catch (Exception e) {
      // Every failure, including the runtime exception deleteAttachments throws, is reported as a
      // PersistenceError carrying only the message.
      throw new ContentHandlerException(e.getMessage(), ExceptionType.PersistenceError);
    }

  }

  @Override
  public Content loadOrInitContent(Id contentId) throws ContentHandlerException {

    Content content = null;

    // An invalid id yields a new unsaved Content, which persistContent later treats as an insert;
    // a valid id that cannot be loaded ends in a ContentHandlerException.
    if (Id.isValid(contentId)) {
      content = loadContentObject(contentId);
    }
    else {
      content = new Content();
    }

    return content;
  }

  @Override
  public Content loadContentObject(Id contentId) throws ContentHandlerException {
    // Any exception from the content manager, checked or runtime, is wrapped as a PersistenceError
    // that keeps the cause.
    try {
      return CourseContentManagerFactory.getInstance().getContent(contentId);
    } catch (Exception e) {
      String msg = String.format("Could not load Content for content id %s",
          Id.safeGetExternalString(contentId));
      throw new ContentHandlerException(msg, e, ExceptionType.PersistenceError);
    }
  }

  /**
   * With the default false, persistContent rejects any request whose owner carries aligned goals.
   */
  public boolean supportGoalAlignment(Content content) {
    return false;
  }


  /**
   * A null goal list means "no change" and skips the save; a non-null list, even an empty one, is
   * passed on. A missing alignment extension skips the save after getAlignmentManagerExtention
   * logs a warning.
   */
  protected void processGoalAlignment(Content content, ContentDetailOwner contentDetailOwner) throws ContentHandlerException {
    try {
      List<? extends  GoalAlignmentData> updateGoals = contentDetailOwner.getAlignedGoals();
      if(updateGoals != null) {
        AlignmentManagerExtension alignmentManagerExtension = getAlignmentManagerExtention();

        if (alignmentManagerExtension != null) {
          alignmentManagerExtension.saveGoalAlignments(content.getId(), updateGoals);
        }

      }
    }  catch (KeyNotFoundException | PersistenceRuntimeException e) {
      throw new ContentHandlerException("Persistent Error", e, ContentHandlerException.ExceptionType.PersistenceError);
    }


  }
  protected void persistContent(Content content, ContentDetailOwner contentDetailOwner) throws ContentHandlerException {
    try {
      // Insert-versus-update is decided before saving because saving gives the content its id,
      // after which this check would no longer tell them apart.
      boolean isCreate = PersistUtil.willRequireInsert(content.getId());
      FormattedText oldContentBody = null;
      Content oldContent = null;

      // The stored copy is loaded before the save so its old body and state can be compared
      // against the new ones in the steps below.
      if(!isCreate) {
        oldContent = loadContentObject(content.getId());

        oldContentBody = oldContent.getBody();
      }

      validateContentLocation(content,oldContent);
      Id contentId = CourseContentManagerFactory.getInstance().saveContent(content, oldContent);

      // The requested position is captured before the reload, because the reload returns the
      // stored value. A new top-level item gets this value back before its course menu entry is
      // created.
      int requestedPosition = content.getPosition();

      // Later steps work on the reloaded copy so they see the persisted id, body and parent.
      content = loadContentObject(contentId);

      processForumAttached(content, contentDetailOwner);

      // Only a new item gets its embedded body links processed, which writes the content a second
      // time. An existing item instead moves its attached files when the subclass hook asks for
      // it, listing them with formatForDisplay false.
      if (isCreate) {
        persistEmbeddedLinks(content);
      }
      else if (null != oldContent && needToMoveAttachedFiles(oldContent, content)) {
        List<SingleFileTORest> attachments = loadAttachedFiles(oldContent, false);
        if(CollectionUtils.notEmpty(attachments)) {
          try {
            Course course = ContextManagerFactory.getInstance().getContext().getCourse();
            UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();

            ultraFileUsageManagerExtension.moveFileAttachments(course, attachments, getFileAttachmentCallback(content));

          } catch (Exception e) {
            // This runtime exception is caught by the generic handler at the end of the method and
            // reported as a PersistenceError.
            throw new FileAttachmentsRuntimeException("Failed to move file attachments.", e);
          }
        }
      }

      saveContentFiles(content, contentDetailOwner);

      // Resource links that were in the old body but are gone from the new one are removed. A
      // failure here is only logged, so the save still completes.
      if (!isCreate && oldContentBody != null) {
        try {
          ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
              .removeOldResourceLinks(oldContentBody,content.getBody(),content.getId(),true);
        } catch (Exception e) {
          // best effort to remove any unused files in body
          LogServiceFactory.getInstance().logError("Failed to remove unused files in body text", e);
        }
      }

      // An item without a valid parent id sits at the top level and has its own course menu entry:
      // created on insert, refreshed on update.
      if (!Id.isValid(content.getParentId())) {
        if (isCreate) {
          content.setPosition(requestedPosition);
          CourseTocManagerFactory.getInstance().createFromContent(content);
        } else {
          CourseTocManagerFactory.getInstance().updateFromContent(content);
        }
      }

      // Goal alignments are stored only on update for supporting types; on create they are skipped
      // even if sent. For types without support, a non-null goal list, even an empty one, is
      // refused.
      if (supportGoalAlignment(content)) {
        if (!isCreate) {
          processGoalAlignment(content, contentDetailOwner);
        }
      }
      else {
        if ( contentDetailOwner.getAlignedGoals() != null) {
          throw new ContentHandlerException("Aligned goal is not supported for this type of content",
              ContentHandlerException.ExceptionType.NoUltraSupport);
        }
      }
    } catch (ValidationException ve) {
      // Validation failures keep their own type; every other failure in the steps above is
      // reported as a PersistenceError.
      throw new ContentHandlerException("Could not persist content", ve, ExceptionType.ValidationError);
    } catch (Exception e) {
      throw new ContentHandlerException("Could not persist content", e, ExceptionType.PersistenceError);
    }
  }

  protected Location getFileLocation(Content content)
      throws FileSystemException, PersistenceException, BbServiceException, IOException {
    // The location is resolved by an extension from the content plus the current context and its
    // request.
    Context context = ContextManagerFactory.getInstance().getContext();
    return ContentFileLocationExtensionFactory.getInstance()
        .getLocationObject(content, context, context.getRequest());
  }

  protected void persistEmbeddedLinks(Content content) throws FileSystemException, PersistenceException, BbServiceException, IOException,
      ValidationException {
    Context context = ContextManagerFactory.getInstance().getContext();
    Location fileLocation = getFileLocation(content);
    // With no current request the server name passed on is null.
    String serverName = (context.getRequest() == null) ? null : context.getRequest().getServerName();

    // The body is rewritten so that embedded links point into the content's file location, then
    // persisted directly, after the save in persistContent.
    CoreWysiwygText wt = UltraFileUsageManagerFactory.getInstance().processEmbeddedLinks(serverName,
        content.getBody(), fileLocation, true);
    content.setBody(wt.getEncodedFormattedText());
    ContentDbPersister.Default.getInstance().persist(content);
  }

  protected void saveContentFiles(Content content, ContentDetailOwner contentDetailOwner){
    // Nothing is saved unless the subclass supports attachments and the owner carries attachment
    // changes; a null set means "leave attachments alone".
    if (supportsContentFileAttachments() && contentDetailOwner.getFileAttachments() != null) {

      try {

        Course course = ContextManagerFactory.getInstance().getContext().getCourse();
        UltraFileUsageManagerExtension ultraFileUsageManagerExtension =
            UltraFileUsageManagerExtensionFactory.getInstance();

        ultraFileUsageManagerExtension.saveCourseFilesFileAttachment(course, contentDetailOwner.getFileAttachments(),
            getFileAttachmentCallback(content));
      }catch (Exception e) {
        // Any failure becomes a runtime exception, which persistContent reports as a
        // PersistenceError.
        throw new FileAttachmentsRuntimeException("Failed to save new file attachments.", e);
      }
    }
  }

  /**
   * Hook for the callback that ties saved or moved files to the content; subclasses may return
   * another one.
   */
  protected UltraFileAttachmentCallback getFileAttachmentCallback(Content content) {
    return new UltraAttachmentToContentCallback(content);
  }

  protected void deleteAttachments(Id contentId){

    try {

      Course course = ContextManagerFactory.getInstance().getContext().getCourse();
      Content content = ContentDbLoader.Default.getInstance().loadById(contentId);

      UltraAttachmentToContentCallback contentFileAttachmentCallback = new UltraAttachmentToContentCallback(content);

      // Each content file contributes one parent entry flagged false; the content itself is added
      // flagged true for embedded files.
      List<ParentOfResourcelink> parentOfResourceLinks = new ArrayList<ParentOfResourcelink>();

      // links as content file
      List<ContentFile> contentFiles = CourseContentManagerFactory.getInstance().loadContentFiles(content.getId());
      if(CollectionUtils.notEmpty(contentFiles)) {
        for (ContentFile contentFile : contentFiles) {
          parentOfResourceLinks.add(new ParentOfResourcelink(contentFile.getId(), false));
        }
      }

      // get embedded resource link
      Id parentIdOfResourceLinksForEmbeddedFiles = getParentIdOfResourceLinksForEmbeddedFiles(content);
      // The content id is added for embedded files only when the hook below gives a valid
      // primary-key id.
      if (Id.isValidPkId(parentIdOfResourceLinksForEmbeddedFiles)) {
        parentOfResourceLinks.add(new ParentOfResourcelink(contentId, true));
      }

      UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
      ultraFileUsageManagerExtension.deleteAllAttachments(course.getId(), contentId,
          parentOfResourceLinks, contentFileAttachmentCallback);
    }catch (Exception e) {
      throw new FileAttachmentsRuntimeException("Failed to delete file attachments.", e);
    }
  }

  /**
   * By default the resource links of files embedded in the body hang off the content's own id.
   */
  @Override
  public Id getParentIdOfResourceLinksForEmbeddedFiles(Content content) {
    return content.getId();
  }

  /**
   * With the default false, loadContentFileAttachments returns null and saveContentFiles does
   * nothing.
   */
  @Override
  public boolean supportsContentFileAttachments(){
    return false;
  }

  /**
   * Returns null both when attachments are unsupported and when none exist, never an empty
   * wrapper.
   */
  @Override
  public FileAttachmentsTORest loadContentFileAttachments(Content content) throws Exception {

    FileAttachmentsTORest fileAttachments = null;

    if (supportsContentFileAttachments()) {

      List<SingleFileTORest> attachments = loadAttachedFiles(content);

      if (CollectionUtils.notEmpty(attachments)) {
        fileAttachments = new FileAttachmentsTORest();
        fileAttachments.setAttachments(attachments);
      }
    }

    return fileAttachments;
  }

  @Override
  public Id attachFileToContent(Content content, Course course, SingleFileTORest singleFileTORest) throws PersistenceException, Exception {
    FileAttachmentsTORest fileAttachmentsTORest = new FileAttachmentsTORest();
    fileAttachmentsTORest.addAttachment(singleFileTORest);
    //If this handler doesn't allow multiple attachments, then need to delete the current.
    if (!allowsMultipleFileAttachments()) {
      List<ContentFile> oldFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
      for (ContentFile contentFile : oldFiles) {
        fileAttachmentsTORest.addAttachmentToRemove(new SingleFileTORest(null, null,
            contentFile.getId().toExternalString()));
      }

    }
    UltraFileUsageManagerExtension ultraFileUsageManagerExtension = UltraFileUsageManagerExtensionFactory.getInstance();
    // This callback records the ContentFile created for the new file, so its id can be returned.
    SingleUseAttachmentCreationCallback callback = new SingleUseAttachmentCreationCallback(content);
    ultraFileUsageManagerExtension.saveCourseFilesFileAttachment(course, fileAttachmentsTORest, callback);
    return callback.getContentFile().getId();
  }

  @Override
  public void removeFileFromContent(Content content, Course course, SingleFileTORest singleFileTORest) throws Exception {
    // Can't remove the file if this handler doesn't support multiple attachments.  It needs to have something existing for it to be valid.
    // DeleteContent would have to be used.
    if (!allowsMultipleFileAttachments()) {
      throw new IllegalArgumentException(
          "Content of type " + content.getContentHandler() + " cannot exist without an attachment.  To delete the attachment," +
          " delete the Content item.");
    }

    FileAttachmentsTORest attachmentChanges = new FileAttachmentsTORest();

    attachmentChanges.addAttachmentToRemove(singleFileTORest);

    UltraFileUsageManagerExtension fileUsageManager = UltraFileUsageManagerExtensionFactory.getInstance();

    // The change set holds only a removal; the callback is passed because the file manager expects
    // one.
    fileUsageManager.saveCourseFilesFileAttachment(course, attachmentChanges,
        new SingleUseAttachmentCreationCallback(content));
  }

  /**
   * Default true; when false, attachFileToContent replaces existing files and
   * removeFileFromContent refuses to run.
   */
  protected boolean allowsMultipleFileAttachments() {
    return true;
  }

  /**
   * Keeps the ContentFile created through the inherited content reference; the one field holds the
   * latest file created, so an instance serves a single attach.
   */
  private class SingleUseAttachmentCreationCallback extends UltraAttachmentToContentCallback {
    ContentFile _contentFile = null;
    SingleUseAttachmentCreationCallback(Content content) {
      super(content);
    }

    @Override
    public void createToolToFileAssociations(Course course, Resource csFile, String linkName)
        throws PersistenceException, ValidationException {
      // The file is recorded as a link to a content-system file, addressed by a URL built from its
      // permanent id and stored with storage type CS.
      String xythosIdUrl = ContentSystemServiceExFactory.getInstance().getNavigationManager()
          .getXythosIdUrl(csFile.getPermanentId());

     _contentFile = CourseContentManagerFactory.getInstance().createContentFile(_content, xythosIdUrl, linkName,
          csFile.getFileSize(), ContentFile.Action.LINK, AbstractContentFile.StorageType.CS);
    }

    public ContentFile getContentFile(){
      return _contentFile;
    }
  }

  protected List<SingleFileTORest> loadAttachedFiles(Content content) throws Exception {
    // Defaults formatForDisplay to true for callers that show the files.
    return loadAttachedFiles(content, true);
  }

  protected List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException{
    return  CourseContentManagerFactory.getInstance().loadContentFiles(contentId);
  }

  /**
   * Loads files attached to a Content.  formatForDisplay is passed on when building the URLs of files stored
   * in the content system.
   */
  protected List<SingleFileTORest> loadAttachedFiles(Content content, boolean formatForDisplay) throws Exception{

    // Stays null when the content has no files, so callers must check for null, not emptiness.
    List<SingleFileTORest> attachments = null;

    List<ContentFile> contentFiles = loadContentFiles(content.getId());

    if(CollectionUtils.notEmpty(contentFiles)) {
      attachments = new ArrayList<>();
      CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
      String localFileDir = cMgr.getWebRootDirectory(content.getCourseId(), content.getId());
      for (ContentFile contentFile : contentFiles) {
        String fileUrl = null;
        // Content-system files get their URL from ContentFileHelper. Other files are addressed by
        // the course web-root directory plus the file name, then escaped, so a directory D and
        // name N become the escaped form of D+N.
        if (contentFile.getStorageType() == StorageType.CS) {
          fileUrl = ContentFileHelper.getFileUrl(contentFile, formatForDisplay);
        } else {
          //if this is an old file, it isn't escaped, so do that.
          fileUrl = localFileDir + contentFile.getName();
          fileUrl = UrlUtil.escapeContentFileUrl(null, fileUrl);

        }

        // The external id is what callers send back to remove a file, as attachFileToContent does
        // when replacing files.
        SingleFileTORest fileAttachment = new SingleFileTORest(fileUrl, contentFile.getLinkName(), contentFile.getId().toExternalString());
        attachments.add(fileAttachment);
      }
    }
    return attachments;
  }

  /**
   * May return null, and callers must check; processGoalAlignment skips saving in that case.
   */
  protected AlignmentManagerExtension getAlignmentManagerExtention() {
    AlignmentManagerExtension extension = AlignmentManagerExtension.Factory.getInstance();
    if(extension == null) {
      LogServiceFactory.getInstance().logWarning("there is no extension implementation for alignment manager extension");
    }
    return extension;
  }

  protected ForumAttacher getForumAttacher() throws ContentHandlerException {
    ForumAttacher forumAttacher = ForumAttacher.Factory.getInstance();

    // Unlike the alignment extension, a missing forum attacher is an error, reported as a
    // ValidationError.
    if (forumAttacher == null) {
      throw new ContentHandlerException("No extension point implementatoin for attach forum",
          ContentHandlerException.ExceptionType.ValidationError);
    }

    return forumAttacher;
  }

  protected void processForumAttached(Content content, ContentDetailOwner contentDetailOwner)
      throws ContentHandlerException, PersistenceException, ValidationException {

    ForumAttacherAction action = contentDetailOwner.getForumAttacherAction();
    // The attacher is fetched before the action is checked, so a missing attacher fails the save
    // even when no forum change was requested.
    ForumAttacher forumAttacher = getForumAttacher();
    if (ForumAttacherAction.ADD.equals(action)) { //attached a forum
      forumAttacher.attachForum(content.getId(), ReferrerType.CONTENT, contentDetailOwner);
    } else if (ForumAttacherAction.DELETE.equals(action)) { // detach forum
      forumAttacher.dettachForum(content.getId(), ReferrerType.CONTENT, contentDetailOwner);
    } else { //old pathway, just update
      updateForumIfPresent(content, contentDetailOwner, forumAttacher);
    }
  }

  protected void validateContentLocation(Content content) throws ContentHandlerException {
    // With no old content, the location is checked as for a new item.
    validateContentLocation(content,null);
  }

  protected void validateContentLocation(Content content, Content oldContent) throws ContentHandlerException {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    UltraContentHelper.validateContentLocation(content,oldContent,course);
  }

  private void updateForumIfPresent(Content content, ContentDetailOwner contentDetailOwner, ForumAttacher forumAttacher)
      throws KeyNotFoundException, PersistenceException, ValidationException, ContentHandlerException {
    // The forum is updated only when the owner sets at least one of group content, availability or
    // assigned groups.
    if (contentDetailOwner.getIsGroupContent() != null ||
        contentDetailOwner.getContentAvailable() != null ||
        contentDetailOwner.getAssignedGroupIds() != null) {
      forumAttacher.updateForum(content.getId(), Link.ReferrerType.CONTENT, contentDetailOwner);
    }
  }

  /**
   * Null leaves the create decision unset at this level.
   */
  @Override
  public Boolean isCurrentUserCanCreate() {
    return null;
  }

  protected void deleteForumAttached(Id contentId) {
    try {
      ForumAttacher forumAttacher = getForumAttacher();
      forumAttacher.removeForum(contentId, ReferrerType.CONTENT);
    } catch (ContentHandlerException | ValidationException | PersistenceException e) {
      //best effort to delete attached forum, if this things exist
    }
  }

  @Override
  public boolean isTitleManditory(ContentDetail contentDetail)throws ContentHandlerException {
    //title is mandatory by default; subclasses may override this

    return true;
  }

  @Override
  public Map<String, Boolean> getContentHandlerPermission()
  {
    // by default, no permission map is provided
    return null;
  };

  @Override
  public Boolean userCanDelete(Id contentId) {
    // The id is not used; the answer rests only on the current user's entitlement in the current
    // context.
    return CourseEntitlement.DELETE_COURSE_CONTENT.isEntitled();
  }

  @Override
  public Boolean userCanDelete(Content content) {
    return userCanDelete(content.getId());
  }

  @Override
  public Boolean userCanEdit() {
    return CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled();
  }

  @Override
  public Boolean userCanEditAvailability() {
    return CourseEntitlement.MODIFY_COURSE_CONTENT_AVAILABILITY.isEntitled();
  }

  @Override
  public Boolean userCanCopy() {
    return CourseEntitlement.COPY_COURSE_CONTENT.isEntitled();
  }

  @Override
  public Boolean userCanCreateAlignment() {
    return CourseEntitlement.CREATE_LEARNINGSTANDARDS_ALIGNMENT.isEntitled();
  }

  @Override
  public boolean supportsPartiallyVisibleContents() {
    return false;
  }

  /**
   * With the default false, persistContent never moves attachments on update.
   */
  @Override
  public boolean needToMoveAttachedFiles(Content oldContent, Content newContent) {
    return false;
  }

  @Override
  public Boolean getLaunchInNewWindow(ContentDetail contentDetail) {
    return null;
  }

  @Override
  public void checkAvailableByContentHandler(String contentHandler, Course course) throws ContentHandlerException{

    // Starts by assuming a content handler; the steps below may switch to the application the
    // handler maps to.
    CourseToolType courseToolType = CourseToolType.ContentHandler;

    try {
      //Determine if ContentHandler is enabled
      ContentHandler ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(contentHandler);

      // A handler record naming an application is checked as that application, under the
      // application's handle.
      if (StringUtil.notEmpty(ch.getApplication())) {
        courseToolType = CourseToolType.Application;
        contentHandler = ch.getApplication();
      }
    } catch (PersistenceException pe) {
      //means the content handler is an application
      courseToolType = CourseToolType.Application;

      //map the content handler to its application handle
      contentHandler = getApplicationHandleByContentHandler(contentHandler);
    }

    // A handle that cannot be loaded is treated as an application and mapped by
    // getApplicationHandleByContentHandler, which by default returns it unchanged.
    try {

      Type systemSettingsType;

      // Settings type chosen: an application in an organization uses Organization, an application
      // in a course uses Course, and a plain content handler uses ContentHandler.
      if (CourseToolType.Application.equals(courseToolType)) {
        if (course.isOrganization()) {
          systemSettingsType = Type.Organization;
        } else {
          systemSettingsType = Type.Course;
        }
      } else {
        systemSettingsType = Type.ContentHandler;
      }

      // System settings are read at the course's primary node; course settings are read by course
      // id under the same handle and tool type.
      Id primaryNode = ToolSettingsUtil.getPrimaryNodeId(course, true);
      ToolSettings systemSettings = ToolSettingsManagerFactory.getInstance()
          .loadToolSettings(primaryNode, systemSettingsType, contentHandler);
      CourseToolSettings courseSettings = ToolSettingsManagerFactory.getInstance()
          .loadCourseToolSettings(course.getId(), contentHandler, courseToolType);

      // In Ultra courses the system setting must be on, and a course setting that is off is
      // switched on here, so this check can write settings. Other courses need the course setting
      // on and nothing is changed.
      if (course.getUltraStatus().isUltra()) {
        //requirement: the system setting must be on to allow the course to pick it up.
        if (!systemSettings.getToolEnabledSetting().getAvailability().isOn()) {
          throw new ContentHandlerException(
              "Tool of type " + contentHandler + " is not available for course id: " + course.getId()
                  .toExternalString(), ExceptionType.ValidationError);
        }

        if (!courseSettings.getToolEnabledSetting().getAvailability().isOn()) {
          //turn the course setting on
          if (CourseToolType.ContentHandler.equals(courseToolType)) {
            ToolSettingsManagerFactory.getInstance()
                .saveCourseContentHandlerSettings(course.getId(), contentHandler, true);
          } else {
            ToolSettingsManagerFactory.getInstance()
                .saveCourseApplicationSettings(course.getId(), contentHandler, true, false, false, true);
          }
        }
      } else {
        //the course setting must be on
        if (!courseSettings.getToolEnabledSetting().getAvailability().isOn()) {
          throw new ContentHandlerException(
              "Tool of type " + contentHandler + " is not available for course id: " + course.getId()
                  .toExternalString(), ExceptionType.ValidationError);
        }
      }
    } catch (PersistenceException | ToolSettingsException e) {
      throw new ContentHandlerException(
          "Exception in checkAvailableByContentHandler for " + contentHandler + " in course id: "
              + course.getId().toExternalString(), e, ExceptionType.PersistenceError);
    }
  }

  /**
   * Any ContentHandlerException means "not available" without logging; other exceptions are logged
   * and also yield false. Because the check may switch course settings on, this can write.
   */
  @Override
  public boolean isAvailableByContentHandler(String contentHandler, Course course) {
    try {
      checkAvailableByContentHandler(contentHandler, course);
      return true;
    } catch (ContentHandlerException ce) {
      return false;
    } catch (Exception e) {
      LogServiceFactory.getInstance()
          .logError("Unexpected exception in isAvailableByContentHandler for content handler: " + contentHandler
              + " in course: " + course.getId().toExternalString(), e);
      return false;
    }
  }


  /**
   * Default mapping returns the handle unchanged.
   */
  protected String getApplicationHandleByContentHandler(String contentHandler) {
    return contentHandler;
  }

  @Override
  public ContentGenericReadonlyData getGenericReadOnlyData(Content content) {
    return null;
  }

  @Override
  public ContentStatus.State calculateState(Content content, Id userId, CourseMembership courseMembership)
      throws PersistenceException, BbSecurityException {

    // A stored status with a state wins over anything derived from the gradebook.
    ContentStatus cs = ContentStatusManagerFactory.getInstance().loadByContentIdAndUserId(content.getId(), userId);
    if(cs != null && cs.getState()!= null) {
      return cs.getState();
    }

    // need to check with gradebook

    GradableItem gradableItem = GradableItemDAO.get().loadByContentId(content.getId());

    // need to handle linked content
    if (gradableItem == null
        && ContentHandlerInfo.CourseLink.getHandle().equals(content.getContentHandler())) {
      Id referId = CourseContentManagerFactory.getInstance().getReferIdByContent(content);
      gradableItem = GradableItemDAO.get().loadByContentId(referId);
    }

    if (gradableItem == null) {
      return ContentStatus.State.None;
    }

    List<AttemptDetail> attempts =
        AttemptManagerFactory.getInstance().getAttempts(gradableItem.getId(), courseMembership.getId());

    // Depends on AttemptStatus declaration order: an attempt whose status is declared at or after
    // NEEDS_GRADING counts as a submission.
    boolean hasSubmission = attempts.stream().anyMatch(
        attempt -> attempt.getStatus().ordinal() >= AttemptStatus.NEEDS_GRADING.ordinal());

    if (hasSubmission) {
      return ContentStatus.State.Completed;
    }

    // has grade without submission
    try {
      GradeWithAttemptScore gd =
          GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getGrade(gradableItem.getId(),
          courseMembership.getId());
      // Without a submission, only a manual grade marks the item completed; a grade that has no
      // manual grade gives None.
      if (gd.getManualGrade() != null) {
        return ContentStatus.State.Completed;
      }
    } catch (KeyNotFoundException e) {
      // do nothing
    }

    return ContentStatus.State.None;
  }

  /**
   * Default false; subclasses that track progress override it.
   */
  @Override
  public boolean getHasProgressedStatus(Content content) {
    // by default return false
    return false;
  }
}
