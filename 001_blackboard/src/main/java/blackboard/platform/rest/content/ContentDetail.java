package blackboard.platform.rest.content;

import blackboard.data.content.Content;
import blackboard.platform.rest.documentation.SelfDocumenting;

/**
 * The handler-specific part of a content item in the REST content API (a course link, a file...).
 * A content handler provider builds it from a content item and validates it before the item is
 * saved.
 */
public interface ContentDetail extends SelfDocumenting
{
  /**
   * @return the handle of the content handler that this detail belongs to
   */
  String getContentHandler();

  /**
   * Marks the detail as seen by a user who may only see part of it.
   */
  void setPartiallyVisible();

  /**
   * Checks that the content may be saved as it is (its location, its values) and prepares it for
   * saving.
   *
   * @param content the content item about to be saved
   * @throws ContentHandlerException when the content may not be saved
   */
  void validateAndPrepareContent( Content content ) throws ContentHandlerException;
}
