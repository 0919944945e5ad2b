package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentHandlerException;
import blackboard.util.LabelEnum;

import java.util.Collections;
import java.util.List;

/**
 * Checks that content with a given handler may be placed at its location in the course.
 */
public class UltraContentHelper
{

  /**
   * Only the item handler may be placed inside a BbPage container.
   */
  private static List<String> SUPPORTED_PAGE_FOLDER_CONTENT_HANDLERS = Collections.singletonList(ContentHandlerInfo.Item.getHandle());

  public static void validateContentLocation(Content newContent, Course course) throws ContentHandlerException {
    validateContentLocation(newContent, null, course);
  }

  /**
   * This validates the location of the current Content object. Each Content has a Content Handler
   * and belongs to a course location (i.e.) each content handler is supported by a set of course locations.
   * A course location is a function of the first course TOC to which the content is related.
   *
   * In classic courses only BbPage folders are rejected.
   * @param newContent Content object
   * @param oldContent must be null for a add operation; for an update call, provide the previous instance
   * @param course the course the content belongs to
   * @throws ContentHandlerException Exception by method, for parent object to use for errors.
   */
  public static void validateContentLocation(Content newContent, Content oldContent, Course course) throws ContentHandlerException
  {
    // Null content is accepted silently. In Ultra courses an update that keeps the same parent
    // skips all checks.
    if(newContent != null) {
      if(course.getUltraStatus().isUltra()) {

        // Check if it's an update operation and the parent Id has not changed
        if(oldContent != null && newContent.getParentId().equals(oldContent.getParentId())) {
          return;
        }

        String handle = newContent.getContentHandler();

        // Content inside a BbPage follows the single-child page rules; any other content follows
        // the rules of its top-level TOC.
        if(newContent.isInBbPage()) {
          validateInBbPage(newContent, handle);
        } else {
          validateUltraTocs(newContent, handle);
        }
      } else {
        // Classic courses reject only new BbPage folders; handlers are not checked there.
        if (Boolean.TRUE.equals(newContent.getIsBbPage()))
          throw new ContentHandlerException("BbPage folders cannot be created within a classic course.", ContentHandlerException.ExceptionType.ValidationError);
      }
    }
  }

  private static void validateInBbPage(Content newContent, String handle) throws ContentHandlerException
  {
    if(!SUPPORTED_PAGE_FOLDER_CONTENT_HANDLERS.contains(handle)) {
      String msg = String.format("Unsupported content handler '%s' for a BbPage container.", handle);
      throw new ContentHandlerException(msg, ContentHandlerException.ExceptionType.ValidationError);
    }

    try {
      // A BbPage holds at most one child; an existing first child is allowed only when it is the
      // content being validated.
      List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(newContent.getParentId());
      if(!children.isEmpty()) {
        Content firstChild = children.get(0);
        if(!firstChild.getId().equals(newContent.getId())) {
          throw new ContentHandlerException("BbPage containers can have only one child.", ContentHandlerException.ExceptionType.ValidationError);
        }
      }
    } catch (PersistenceException pe) {
      throw new ContentHandlerException("Unexpected exception validating content details.", pe, ContentHandlerException.ExceptionType.PersistenceError);
    }
  }

  private static void validateUltraTocs(Content newContent, String handle) throws ContentHandlerException
  {
    try {

      Id parentId = newContent.getParentId();

      // An invalid parent id, such as a new top-level item, skips validation entirely.
      if(Id.isValidPkId(parentId)) {
        ContentDbLoader dbLoader = ContentDbLoader.Default.getInstance();
        List<Content> tree = dbLoader.loadContentPath(parentId);
        if (!tree.isEmpty()) {
          // The first entry of the content path is taken as the root, and the TOC linked to that
          // root decides the location label.
          Content root = tree.get(0);

          CourseTocDbLoader tocDbLoader = CourseTocDbLoader.Default.getInstance();
          CourseToc toc = tocDbLoader.loadByContentId(root.getId());
          LabelEnum label = LabelEnum.getLabelEnumByLabel(toc.getLabel());

          if (Boolean.TRUE.equals(newContent.getIsBbPage())
              && !label.supportsBbPage()) {

            throw new ContentHandlerException("BbPage containers are not supported in this course location.", ContentHandlerException.ExceptionType.ValidationError);
          }

          List<String> supportedHandlers = label.getSupportedContentHandlers();
          List<String> supportedPrefixHandlers = label.getSupportedPrefixContentHandlers();
          // A handler passes on an exact match or a prefix match; for example a prefix
          // "resource/x-" accepts "resource/x-foo".
          boolean match = supportedHandlers.contains(handle) || supportedPrefixHandlers.stream().anyMatch(handle::startsWith);
          if (!match) {
            String msg = String.format("Unsupported content handler '%s' for this course location.", handle);
            throw new ContentHandlerException(msg, ContentHandlerException.ExceptionType.ValidationError);
          }
        }
      }
    } catch (PersistenceException pe) {
      throw new ContentHandlerException("Unexpected exception validating content details.", pe, ContentHandlerException.ExceptionType.PersistenceError);
    }

  }

}
