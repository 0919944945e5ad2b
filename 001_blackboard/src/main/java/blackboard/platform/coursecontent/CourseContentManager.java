/*
 * Declares the operations on course content items. These cover access and visibility checks for a
 * user, loading and removing items, repositioning children, tracking views and updating view
 * modes. They also cover attaching local, cloud and content-system files as content files, saving
 * content, and link and course-match lookups. Most methods declare PersistenceException, and
 * several checks also declare BbSecurityException.
 */
package blackboard.platform.coursecontent;

import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.coursecontent.impl.GradableCourseContent;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages course content items and their files, links and availability.
 */
public interface CourseContentManager
{
  boolean isAllowedReadonlyContentAccess(Course course, Content content, User user, CourseMembership membership, boolean bNoEnroll) throws PersistenceException;

  boolean getIsFullPathAvailable(Id contentId, Id userId) throws PersistenceException, KeyNotFoundException;

  boolean isApplyPartialVisibilityRules(Content content, Course course, User user) throws PersistenceException, BbSecurityException;

  Content getContent(Id contentId) throws PersistenceException;

  /**
   * Takes no user argument, unlike isAllowedReadonlyContentAccess. It declares the general
   * Exception, so callers must catch that type.
   */
  Content getContentIfContextUserIsAllowedToSeeIt(Id contentId, Id courseId, boolean isGuestAllowedToViewContentWithoutEnrollment) throws PersistenceException, BbSecurityException, Exception;

  List<Content> getContents(Id contentId) throws PersistenceException;

  /**
   * Declares no checked exception, unlike most lookups here.
   */
  String getContentHandler(Id contentId);

  /**
   * Simplest of three removal overloads; the others add a deleteGrades flag and then a
   * cache-invalidation flag.
   */
  void removeContent(Id contentId) throws PersistenceException;

  void removeContent(Content content, boolean deleteGrades) throws PersistenceException;

  void removeContent(Content content, boolean deleteGrades, boolean invalidateCourseMapInCache) throws PersistenceException;

  /**
   * Takes the item id as a String rather than an Id. ConcurrentModificationException is unchecked,
   * so declaring it only documents it.
   */
  void repositionCourseContent(String itemId, int newPosition, long time) throws ConcurrentModificationException, Exception;

  int correctChildrenPositions(Id parentId, Content editingContent) throws PersistenceException;

  int correctOriginalParentChildrenPositions(Id originalParentId) throws PersistenceException;

  List<Content> getAvailableChildren(Id id, Id userId, boolean bLoadChild) throws KeyNotFoundException, PersistenceException;

  /**
   * The overload below adds an isSynthetic flag; neither declares a checked exception.
   */
  void trackContent(Content content, Id userId, Id courseId);

  void trackContent(Content content, Id userId, Id courseId, boolean isSynthetic);

  void updateAllCourseContentItemsViewMode(Id crsMainPk1, String viewMode) throws PersistenceException;

  void updateContentsViewMode(Id contentPk1, String viewMode, boolean bCascade) throws PersistenceException;

  List<GradableCourseContent> getGradableContentByContentHandlerName(Id courseId, String contentHandlerName, boolean onlyReturnAvailable) throws PersistenceException;

  /**
   * Watch the argument order: here the two booleans come before the handler name, while the
   * overload below takes a set of names first and the booleans last.
   */
  Map<Id, Content> getCourseContent(Id courseId, boolean onlyReturnAvailable, boolean onlyReturnFiles, String contentHandlerName) throws PersistenceException;

  Map<Id, Content> getCourseContent(Id courseId, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles) throws PersistenceException;

  Map<Id, Content> getChildrenOfCourseTocWithContentLinkTargetType(CourseToc toc, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles) throws PersistenceException;

  /**
   * Returns nothing, so an invalid destination can only be reported through FileSystemException.
   */
  void validateDestForAttachingLocalFileAsContentFile(String destinationCSFolder) throws FileSystemException;

  /**
   * Same as the overload below, plus a ContentFile.Action.
   */
  ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName, ContentFile.Action action, IDocumentManager.DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException, ValidationException;

  ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName, IDocumentManager.DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException, ValidationException;

  /**
   * Takes the Course explicitly along with the content item.
   */
  ContentFile addAttachedCloudFileAsContentFile(Course course, BbFile cloudFile, Content content, String linkName, IDocumentManager.DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException, ValidationException;

  /**
   * Attaches a content-system file by name; the overload below omits the action.
   */
  ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName, ContentFile.Action action) throws PersistenceException, ValidationException;

  ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName) throws PersistenceException, ValidationException;

  ContentFile updateContentFile(Content content, ContentFile contentFile, String linkName, long fileSize, ContentFile.Action action) throws PersistenceException, ValidationException;

  /**
   * The varargs parameter lets callers pass any number of ids, including none.
   */
  List<ContentFile> loadContentFiles(Id... contentIds) throws PersistenceException;

  ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action, AbstractContentFile.StorageType storageType) throws PersistenceException, ValidationException;

  /**
   * Same as the overload above, plus a flag to skip registering the resource link.
   */
  ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action, AbstractContentFile.StorageType storageType, boolean skipRegisterResourceLink) throws PersistenceException, ValidationException;

  boolean verifyAttachedCSFile(ContentFile file);

  void validateContentInCourse() throws PersistenceException, BbSecurityException;

  void saveCourseContent(Content content) throws PersistenceException, ValidationException;

  /**
   * Returns the saved content's Id, while saveCourseContent returns nothing. The overload below
   * also takes the old content.
   */
  Id saveContent(Content content) throws PersistenceException, ValidationException;

  Id saveContent(Content content, Content oldContent) throws PersistenceException, ValidationException;

  Id saveContentFile(Content content, ContentFile contentFile) throws PersistenceException, ValidationException;

  List<Link> loadLinksByReferredToIdAndType(Id id, Link.ReferredToType type) throws KeyNotFoundException, PersistenceException;

  Id getReferIdByContent(Content content) throws PersistenceException;

  List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId, Link.ReferredToType referredToType, String label) throws KeyNotFoundException, PersistenceException;

  /**
   * Reports a match as a boolean, while checkCourseContentMatched returns nothing and also
   * declares BbSecurityException.
   */
  boolean isCourseContentMatched(Id courseId, Id contentId) throws PersistenceException;

  void checkCourseContentMatched(Id courseId, Id contentId) throws PersistenceException, BbSecurityException;
}
