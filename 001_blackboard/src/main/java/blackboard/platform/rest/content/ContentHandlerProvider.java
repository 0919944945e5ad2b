package blackboard.platform.rest.content;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.publicapi.v1.content.ContentHandlerTOPubV1;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Map;

/**
 * What the REST content services ask of the provider of a content handler type: its detail and
 * public transfer types, creating, updating, loading and deleting items with their file
 * attachments, the current user's permissions, the handler's availability in a course and the
 * item's progress state. BaseContentHandlerProvider gives the shared behaviour.
 */
public interface ContentHandlerProvider
{
  /**
   * The methods that take a handler handle serve every handle for which this returns true.
   */
  boolean supportsContentHandler( String contentHandler );

  Class<? extends ContentDetail> getContentDetailsType( String contentHandler );

  Class<? extends ContentHandlerTOPubV1> getContentHandlerTOPubV1Type( String contentHandler );

  /**
   * Makes a new instance of the public transfer type by reflection, hence the two reflection
   * exceptions.
   */
  ContentHandlerTOPubV1 getContentHandlerTOPubV1Instance( String contentHandler ) throws IllegalAccessException, InstantiationException;

  ContentDetail getContentDetails( Content content ) throws ContentHandlerException;

  String getContentDetailsURL( Content content );

  void createContent( Content content, ContentDetail contentDetails, ContentDetailOwner contentDetailOwner ) throws ContentHandlerException;

  void updateContent( Content content, ContentDetail contentDetails, ContentDetailOwner contentDetailOwner ) throws ContentHandlerException;

  /**
   * allRequestParams maps each request parameter name to its value.
   */
  void deleteContent( Id contentId, Map<String, String> allRequestParams ) throws ContentHandlerException;

  /** @return the item, or a new one for an unset id */
  Content loadOrInitContent( Id contentId ) throws ContentHandlerException;

  Content loadContentObject( Id contentId ) throws ContentHandlerException;

  /** @return the id that the resource links of the files embedded in the item's body hang from */
  Id getParentIdOfResourceLinksForEmbeddedFiles( Content content );

  boolean supportsContentFileAttachments();

  /**
   * Declares any Exception, so callers have to catch broadly.
   */
  FileAttachmentsTORest loadContentFileAttachments( Content content ) throws Exception;

  /** @return the id of the content file made for the attached file */
  Id attachFileToContent( Content content, Course course, SingleFileTORest singleFileTORest ) throws PersistenceException, Exception;

  void removeFileFromContent( Content content, Course course, SingleFileTORest singleFileTORest ) throws Exception;

  /** @return whether the current user may create items of the handler, or null when the handler does not say */
  Boolean isCurrentUserCanCreate();

  /**
   * Throws when the detail cannot be checked, not only when the title is missing.
   */
  boolean isTitleManditory( ContentDetail contentDetail ) throws ContentHandlerException;

  Map<String, Boolean> getContentHandlerPermission();

  /**
   * By id, or below for an item already loaded.
   */
  Boolean userCanDelete( Id contentId );

  Boolean userCanDelete( Content content );

  Boolean userCanEdit();

  Boolean userCanEditAvailability();

  Boolean userCanCopy();

  Boolean userCanCreateAlignment();

  boolean supportsPartiallyVisibleContents();

  boolean needToMoveAttachedFiles( Content oldContent, Content newContent );

  Boolean getLaunchInNewWindow( ContentDetail contentDetail );

  /**
   * @throws ContentHandlerException when the handler's tool is not available in the course
   */
  void checkAvailableByContentHandler( String contentHandler, Course course ) throws ContentHandlerException;

  /**
   * The boolean counterpart of checkAvailableByContentHandler.
   */
  boolean isAvailableByContentHandler( String contentHandler, Course course );

  ContentGenericReadonlyData getGenericReadOnlyData( Content content );

  /**
   * The state for the given user, with that user's course membership passed in alongside.
   */
  ContentStatus.State calculateState( Content content, Id userId, CourseMembership courseMembership )
      throws PersistenceException, BbSecurityException;

  boolean getHasProgressedStatus( Content content );
}
