package blackboard.platform.coursemenu;

import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;

/**
 * Keeps the course menu entries of top-level content items (course_toc) in step with the items.
 */
public interface CourseTocManager
{
  /** Adds a menu entry for a top-level content item, at the item's position. */
  void createFromContent( Content content ) throws PersistenceException;

  /** Updates the item's menu entry (label, availability), creating it when it is missing. */
  void updateFromContent( Content content ) throws PersistenceException;
}
