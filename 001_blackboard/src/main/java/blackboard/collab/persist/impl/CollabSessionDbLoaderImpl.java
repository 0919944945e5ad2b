/*
 * Builds a single select over the annotation mapping of CollabSession. It filters by course, and
 * by availability when asked, orders the rows by start date, and lets the base loader turn them
 * into a list.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

import java.util.List;

/**
 * Loads collaboration sessions from collab_session.
 */
public class CollabSessionDbLoaderImpl extends NewBaseDbLoader<CollabSession> implements CollabSessionDbLoader
{
  @Override
  public List<CollabSession> loadByCourseId(Id courseId, boolean availableOnly) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(CollabSession.class));
    // The where clauses and the ordering name mapped properties rather than columns.
    query.addWhere("courseId", courseId);
    if (availableOnly)
    {
      query.addWhere("isAvailable", Boolean.TRUE);
    }
    query.addOrderBy("startDate");
    return loadList(query, null);
  }
}
