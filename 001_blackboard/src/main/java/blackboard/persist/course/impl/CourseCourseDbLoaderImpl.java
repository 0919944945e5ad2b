/*
 * Loads the links between parent and child courses, each stored as a CourseCourse record described
 * by CourseCourseDbMap.MAP, and can also load the child Course objects through a join with
 * CourseDbMap.MAP. Every lookup builds a query with conditions on ParentCourseId or ChildCourseId
 * and hands it to the inherited loadObject or loadList. Methods without a Connection argument pass
 * null as the connection, mostly by delegating to the Connection-taking overload, so each query is
 * written in one place.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.impl.DefaultIdentifiableDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

public class CourseCourseDbLoaderImpl
    extends DefaultIdentifiableDbLoader<CourseCourse> implements CourseCourseDbLoader
{
  /**
   * Binds the inherited loading logic to CourseCourseDbMap.MAP, the same map every
   * SimpleSelectQuery below is built from.
   */
  public CourseCourseDbLoaderImpl()
  {
    super(CourseCourseDbMap.MAP);
  }


  public CourseCourse loadByParentChildIds(Id parentCourseId, Id childCourseId)
      throws KeyNotFoundException,
      PersistenceException {
    return loadByParentChildIds(parentCourseId, childCourseId, null);
  }


  /**
   * Both addWhere conditions go on one query, so the match is the link between this exact parent
   * and child; loadObject returns one CourseCourse instead of a list.
   */
  public CourseCourse loadByParentChildIds(Id parentCourseId, Id childCourseId, Connection con)
      throws KeyNotFoundException,
      PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ParentCourseId", parentCourseId);
    query.addWhere("ChildCourseId", childCourseId);
    return super.loadObject(query,con);
  }


  public List<CourseCourse> loadParents(Id childCourseId, Connection con)
      throws PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ChildCourseId", childCourseId);
    return super.loadList(query,con);
  }


  /**
   * Uses the same ChildCourseId filter as loadParents, but loadObject yields a single
   * CourseCourse; use the list form to get every matching link.
   */
  public CourseCourse loadParent(Id childCourseId, Connection con) throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ChildCourseId", childCourseId);
    return super.loadObject(query,con);
  }


  public List<CourseCourse> loadParents(Id childCourseId) throws PersistenceException {
    return loadParents(childCourseId,null);
  }


  public CourseCourse loadParent(Id childCourseId) throws KeyNotFoundException, PersistenceException {
    return loadParent(childCourseId,null);
  }

  public List<CourseCourse> loadByParentId(Id parentCourseId) throws PersistenceException {
    return loadByParentId(parentCourseId,null);
  }

  public List<CourseCourse> loadByParentId(Id parentCourseId, Connection con) throws PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere("ParentCourseId", parentCourseId);
    return super.loadList(query,con);
  }


  /**
   * Selects Course rows (alias c) inner-joined to link rows (alias cc) on ChildCourseId and id,
   * keeping links whose ParentCourseId matches. The condition goes on the join's criteria because
   * ParentCourseId belongs to the link map, not the course map. setSingleObject(true) is set
   * before run, and the results are cast unchecked to List<Course>.
   */
  public List<Course> loadChildCoursesByParentId(Id parentId) throws PersistenceException {
    SimpleJoinQuery q = new SimpleJoinQuery(CourseDbMap.MAP,"c");
    q.setSingleObject(true);
    SimpleJoinQuery.Join join = q.addJoin(SimpleJoinQuery.JoinType.Inner, CourseCourseDbMap.MAP,
                                          "cc", "ChildCourseId", "id", false);
    join.getCriteria().add(join.getCriteria().equal("ParentCourseId", parentId));
    q.run();
    return (List<Course>)q.getResults();
  }

  public List<CourseCourse> loadParents(Id... childCourseIds)
      throws KeyNotFoundException,
             PersistenceException
  {
    // Nothing to load for an empty set of ids
    if ( childCourseIds.length == 0 )
    {
      return Collections.emptyList();
    }
    
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    // The Object[] cast hands the id array over as the IN values themselves, one value per child
    // id, rather than as one nested element.
    query.getCriteria().add(query.getCriteria().in("ChildCourseId", (Object[])childCourseIds));
    return super.loadList(query,null);
  }

}
