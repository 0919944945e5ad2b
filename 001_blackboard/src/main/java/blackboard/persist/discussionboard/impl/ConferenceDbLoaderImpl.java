/*
 * Loads discussion boards by building a SimpleSelectQuery over ConferenceDbMap.MAP, adding a
 * condition on a mapped property, and handing it to the base loader's loadObject with no
 * connection of its own. The property names passed to addWhere and isNull must match those
 * declared in the map.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads discussion boards from conference_main.
 */
public class ConferenceDbLoaderImpl extends NewBaseDbLoader<Conference> implements ConferenceDbLoader
{
  @Override
  public Conference loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ConferenceDbMap.MAP );
    query.addWhere( "id", id );
    // The null argument means no caller connection is supplied.
    return loadObject( query, null );
  }

  /** The course's own board: the conference of the course that belongs to no group. */
  @Override
  public Conference loadByCourseId( Id courseId ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ConferenceDbMap.MAP );
    query.addWhere( "CourseId", courseId );
    // Without the null test on GroupId, the boards of the course's groups would match as well as
    // the course's own board.
    query.getCriteria().add( query.getCriteria().createBuilder().isNull( "GroupId" ) );
    return loadObject( query, null );
  }
}
