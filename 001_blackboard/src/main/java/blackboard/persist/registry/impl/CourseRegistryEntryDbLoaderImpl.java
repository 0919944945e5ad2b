/*
 * Reads course registry entries from course_registry by entry id, by key across all courses, or by
 * key within one course. Each one-argument form forwards to its Connection form with a null
 * connection. Each Connection form builds a SimpleSelectQuery over CourseRegistryEntryDbMap.MAP,
 * whose addWhere names are mapping names there: id for pk1, Key for registry_key and CourseId for
 * crsmain_pk1. Single lookups end in loadObject, and the key lookup ends in loadList.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads course registry entries from the course_registry table.
 */
public class CourseRegistryEntryDbLoaderImpl extends NewBaseDbLoader<CourseRegistryEntry> implements CourseRegistryEntryDbLoader
{
  @Override
  public CourseRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public CourseRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    // id maps to pk1, so at most one row can match.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public List<CourseRegistryEntry> loadByKey(String strKey) throws KeyNotFoundException, PersistenceException
  {
    return loadByKey(strKey, null);
  }

  @Override
  public List<CourseRegistryEntry> loadByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    // With no course filter, the key matches rows from every course.
    query.addWhere("Key", strKey);
    // loadList gives one entry per matching row, one for each course that has the key.
    return super.loadList(query, con);
  }

  @Override
  public CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByKeyAndCourseId(strKey, courseId, null);
  }

  @Override
  public CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    // Two addWhere calls are combined, so only this key in this course matches.
    query.addWhere("Key", strKey);
    query.addWhere("CourseId", courseId);
    // loadObject returns that single entry, and a course without the key surfaces as
    // KeyNotFoundException.
    return super.loadObject(query, con);
  }
}
