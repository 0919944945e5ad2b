/*
 * Keeps a course menu entry in step with a top-level content item. Creating builds a new entry
 * tied to the item's course, id and position. Updating loads the entry by content id and falls
 * back to creating one when none exists. Both paths share copy, so title, availability and target
 * type are always set the same way, and both write through one DAO built on the menu entry map.
 */
package blackboard.platform.coursemenu.impl;

import blackboard.data.content.Content;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.impl.CourseTocDbMap;
import blackboard.platform.coursemenu.CourseTocManager;

/**
 * Writes the menu entries of top-level content items: a folder becomes a content area
 * (CONTENT), any other item a link to the item (CONTENT_ITEM); the entry carries the item's title
 * and availability.
 */
public class CourseTocManagerImpl implements CourseTocManager
{
  /**
   * One DAO serves both write paths: persist for new entries, update for loaded ones.
   */
  private final SimpleDAO<CourseToc> _dao = new SimpleDAO<CourseToc>( CourseTocDbMap.MAP );

  @Override
  public void createFromContent( Content content ) throws PersistenceException
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId( content.getCourseId() );
    toc.setContentId( content.getId() );
    // Position is copied only here at creation; updateFromContent leaves an existing entry's
    // position as it is.
    toc.setPosition( content.getPosition() );
    copy( content, toc );
    _dao.persist( toc );
  }

  @Override
  public void updateFromContent( Content content ) throws PersistenceException
  {
    CourseToc toc;
    try
    {
      toc = CourseTocDbLoader.Default.getInstance().loadByContentId( content.getId() );
    }
    catch ( KeyNotFoundException e )
    {
      // A content item with no menu entry gets one instead of an error, so an update also works as
      // a create.
      createFromContent( content );
      return;
    }
    copy( content, toc );
    _dao.update( toc );
  }

  private static void copy( Content content, CourseToc toc )
  {
    toc.setLabel( content.getTitle() );
    toc.setIsEnabled( content.getIsAvailable() );
    // A folder titled "Week 1" gives label "Week 1" and target CONTENT; a file or link with that
    // title gives CONTENT_ITEM.
    toc.setTargetType( content.getIsFolder() ? CourseToc.Target.CONTENT : CourseToc.Target.CONTENT_ITEM );
  }
}
