/*
 * Reads and writes group assignments: course_content_group rows that link a content item to a
 * course group and carry an assigned flag. It uses the SimpleDAO mapping plus hand-written SQL.
 * Loaders select by group, content, course or id. The access checks combine two paths. The first
 * is membership in an available group that has an assigned row. The second is group attempts with
 * status 6 or 7 that carry a grade for the member. Two private SQL builders supply those paths to
 * userHasAccessToGroupContent and getGroupAssignmentCourseMembershipIsEligibleTo, and
 * userHasAccessToAssignment repeats the same joins inline. New rows that have a group notify
 * registered GroupAssociationListener extensions.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.course.Group;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssociationListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * DAO for {@link GroupAssignment}.
 *
 */
public final class GroupAssignmentDAO extends SimpleDAO<GroupAssignment>
{
  /**
   * Key handed to SimpleDAO together with the entity class.
   */
  private static final String DAO_KEY = "GroupAssignment";

  private GroupAssignmentDAO()
  {
    super(GroupAssignment.class, DAO_KEY);
  }

  public static GroupAssignmentDAO get()
  {
    // Each call builds a new DAO instance; nothing is cached or shared.
    return new GroupAssignmentDAO();
  }

  /**
   * For each gradable item whose content is linked to groupId, collects every group currently
   * assigned to that content. ccg1 matches the given group without an assigned filter, while ccg2
   * lists only the assigned groups of the same content.
   */
  public List<GradableItemAndGroups> getItemAndGroupsAssignedToGroup(Id groupId)
  {
    final JdbcQueryHelper query = new JdbcQueryHelper("select gm.pk1, ccg2.groups_pk1"
        + " from course_content_group ccg1"
        + "  join gradebook_main gm on gm.course_contents_pk1 = ccg1.course_contents_pk1"
        + "  join course_content_group ccg2 on ccg2.course_contents_pk1 = ccg1.course_contents_pk1"
        + " where ccg1.groups_pk1 = ? and ccg2.assigned_ind='Y'"
        + " order by gm.pk1");

    query.setId(1, groupId);

    final List<GradableItemAndGroups> result = new ArrayList<>();
    GradableItemAndGroups current = null;
    try
    {
      // Rows arrive sorted by gradable item id, so consecutive rows with the same id fold into one
      // entry. For example, rows (A,g1), (A,g2), (B,g1) give [A:{g1,g2}, B:{g1}]. Without the
      // order by clause, an item could appear in several entries.
      while (query.next())
      {
        final Id gradableItemId = query.getId(1, GradableItem.DATA_TYPE);
        if (null == current || !current.getGradableItemId().equals(gradableItemId))
        {
          current = new GradableItemAndGroups(gradableItemId);
          result.add(current);
        }
        current.addGroupId(query.getId(2, Group.DATA_TYPE));
      }
      return result;
    }
    finally
    {
      query.close();
    }

  }
  /**
   * The parameters come content first, then group. When no row matches, the method returns null
   * instead of throwing.
   */
  public GroupAssignment loadByGroupAndContent(Id contentId, Id groupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

    q.addWhere("groupId", groupId);
    q.addWhere("contentId", contentId);

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * A missing row yields null. A PersistenceRuntimeException is rethrown wrapped in a plain
   * RuntimeException.
   */
  @Override
  public GroupAssignment loadById(Id groupAssignmentId)
  {
    try
    {
      return super.loadById(groupAssignmentId);
    }
    catch (KeyNotFoundException e)
    {
      // Not found is ok, assume not assigned for now
    }
    catch (PersistenceRuntimeException e)
    {
      throw new RuntimeException(e);
    }
    return null;
  }

  /**
   * Rows come back ordered by groupPosition. Passing includeUnassigned as false adds a filter for
   * assigned rows only.
   */
  public List<GroupAssignment> loadByContent(Id contentId, boolean includeUnassigned)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("contentId", contentId);
    q.addOrderBy("groupPosition", true);

    if(!includeUnassigned)
    {
      q.addWhere("assigned", true);
    }

    return getDAOSupport().loadList(q);
  }

  public List<GroupAssignment> loadByGroup(Id courseGroupId)
  {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("groupId", courseGroupId);

      return getDAOSupport().loadList(q);
  }

  /**
   * Matches any of the given group ids with an IN criterion. The cast makes the array itself the
   * argument list rather than a single element.
   */
  public List<GroupAssignment> loadByGroups(Id... courseGroupIds)
  {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      Criteria criteria = q.getCriteria();
      CriterionBuilder criterionBuilder = criteria.createBuilder();
      criteria.add(criterionBuilder.in("groupId", (Object[])courseGroupIds));
      return getDAOSupport().loadList(q);
  }
  /**
   * Same IN lookup as loadByGroups, but on content ids, with the criterion built directly from the
   * query's Criteria.
   */
  public List<GroupAssignment> loadByContent(Id... courseContentIds)
  {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.getCriteria().add(q.getCriteria().in("contentId", (Object[])courseContentIds));
      return getDAOSupport().loadList(q);
  }
  /**
   * Joins the content table under alias c on the content id and filters on that content's course
   * id, so only assignments of content in the course are returned.
   */
  public List<GroupAssignment> loadByCourse(Id courseId)
  {
      SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
      q.setSingleObject(true);

      SimpleJoinQuery.Join contentJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", "contentId", false);
      contentJoin.getCriteria().add(contentJoin.getCriteria().equal("CourseId", courseId));

      return getDAOSupport().loadList(q);
  }

  /**
   * Set content to individual (non-group) delivery.
   * @param contentId The content to update
   */
  public void setContentToIndividualDelivery(Id contentId)
  {
    // Writes with plain SQL instead of the content persister; only the is_group_content flag of
    // that row changes.
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "update course_contents set is_group_content = 'N' where pk1 = ? "
    );
    query.setId(1, contentId).executeUpdate();
  }

  /**
   * Update title in course_content_group
   * @param courseGroupId
   * @param title
   */
  public void syncGroupName(Id courseGroupId, String title)
  {
    // A null or empty title leaves stored names unchanged. Otherwise every course_content_group
    // row of the group gets the new name.
    if(title == null || title.length() == 0)
    {
      return;
    }

    final JdbcQueryHelper update = new JdbcQueryHelper("update course_content_group set group_name = ? where groups_pk1 = ?");
    update.setNString(1, title);
    update.setId(2, courseGroupId);
    update.executeUpdate();
  }

  /**
   * Does this assignment have an attempt in progress?
   */
  public boolean hasAttemptInProgress(Id groupAssignmentId)
  {
    // Any group_attempt row for this assignment whose status is neither 6 nor 7 counts as in
    // progress. A count query always returns one row, so next() is called without a check.
    final JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_attempt where course_content_group_pk1=? and status<>6 and status<>7");
    query.setId(1, groupAssignmentId);
    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Does this CourseMembership have access to the assignment.
   */
  public boolean userHasAccessToAssignment(Id groupAssignmentId, Id cmId)
  {
    // id,id,id,id
    final String querySql = 
      // enrolled
      " (SELECT ga.course_contents_pk1 FROM course_content_group ga "
    + " JOIN groups g ON g.pk1 = ga.groups_pk1"
    + " AND ga.assigned_ind='Y' AND g.available_ind='Y'"
    + " JOIN group_users gu ON gu.groups_pk1 = g.pk1"
    + " WHERE gu.course_users_pk1 = ? AND ga.pk1 = ? )" 
    + " UNION " 
    // attempt access
    + "(SELECT ga.course_contents_pk1 FROM course_content_group ga \n"
    + " JOIN group_attempt gat ON ga.pk1 = gat.course_content_group_pk1 "
    + " AND ga.assigned_ind='Y' AND gat.status IN ('6','7')\n"
    + " JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 \n"
    + " JOIN gradebook_grade g ON g.pk1 = at.gradebook_grade_pk1 \n"
    + " WHERE g.course_users_pk1 = ? AND ga.pk1 = ?)";


    // The placeholders in SQL order are membership, assignment, membership, assignment. Indexes 1
    // and 3 take cmId and indexes 2 and 4 take the assignment id; they are set out of numeric
    // order but still match.
    final JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(2, groupAssignmentId);
    query.setId(1, cmId);
    query.setId(4, groupAssignmentId);
    query.setId(3, cmId);

    
    try
    {
      query.executeQuery();
      // Access exists if either half of the UNION returns a row, so next() alone gives the answer.
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Does this course content have a group delivery that's available to
   * this course membership?
   *
   * @param contentId Content
   * @param courseMembershipId Represents user with permission to access content
   * @return True if there's a group assignment that courseMembershipId can
   * access.  Keep in sync with
   * {@link #userHasAccessToAssignment(blackboard.persist.Id, blackboard.persist.Id)} 
   */
  public boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId)
  {
    // The SQL and its parameter setters are built side by side, so each placeholder index follows
    // the order in which fragments are appended. Indexes 1 and 3 are the membership, and 2 and 4
    // are the content.
    final StringBuilder sql = new StringBuilder();
    final List<Consumer<JdbcQueryHelper>> parameters = new LinkedList<>();
    // The UNION is wrapped as the derived table foo and its rows are counted; any count above zero
    // means at least one group delivery is reachable.
    sql.append("SELECT COUNT(*) FROM ( ( "); // derived table for distinct groups
    //   enrolled
    sql.append(getSQLContentGroupByCourseMembershipEnrolled(Optional.empty()));
    parameters.add(q -> { q.setId(1, courseMembershipId); });
    sql.append(" AND ccg.course_contents_pk1 = ? "); // need ccg for getSQLContentGroupByCourseMembershipEnrolled, but callers just want to know if there's one group delivery
    parameters.add(q -> { q.setId(2, contentId); });

    sql.append(") UNION (");
    // has attempts
    sql.append(getSQLContentGroupByCourseMembershipHasAttempted(Optional.empty()));
    parameters.add(q -> { q.setId(3, courseMembershipId); });
    sql.append(" AND ccg.course_contents_pk1 = ? "); // need ccg for getSQLContentGroupByCourseMembershipHasAttempted, but callers just want to know if there's one group delivery
    parameters.add(q -> { q.setId(4, contentId); });
    sql.append(')');

    sql.append(" ) foo");

    final JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    // The setters run in insertion order, which the LinkedList preserves.
    parameters.stream().forEachOrdered(p -> { p.accept(query); });
    // Zero is the fallback value when the query yields nothing, which reads as no access.
    return query.getFirstLong(0L) > 0L;
  }

  /**
   * The optional decorator can replace the mapping. The same map drives the select column lists
   * and the unmarshaller, so the columns selected and the columns read always agree.
   */
  public Collection<GroupAssignment> getGroupAssignmentCourseMembershipIsEligibleTo(Id courseMembershipId, Optional<Function<DbObjectMap, DbObjectMap>> mapDecorator)
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GroupAssignment.class);
    if(mapDecorator.isPresent())
    {
      map = mapDecorator.get().apply(map);
    }
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "( " + getSQLContentGroupByCourseMembershipEnrolled(Optional.of(map)) +
        " ) UNION ( " +
        getSQLContentGroupByCourseMembershipHasAttempted(Optional.of(map)) +
        " )"
    );
    // Each half of the UNION has exactly one placeholder, both taking the membership id.
    query.setId(1, courseMembershipId);
    query.setId(2, courseMembershipId);
    final DbUnmarshaller unmarshaller = map.getUnmarshaller("ccg");
    final Container container = DatabaseContainer.getDefaultInstance();

    // Keying by id keeps each assignment once, even if both paths reach it. putIfAbsent keeps the
    // first row read, and the results come back sorted by Id.
    final Map<Id, GroupAssignment> results = new TreeMap<>();

    try
    {
      final ResultSet rs = query.executeQuery();
      while(rs.next())
      {
        unmarshaller.init(container, rs);
        final GroupAssignment res = (GroupAssignment)unmarshaller.unmarshall();
        results.putIfAbsent(res.getId(), res);
      }
      return results.values();
    }
    catch(SQLException | PersistenceException e)
    {
      // SQL and unmarshalling failures both surface as PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public void persist(GroupAssignment groupAssignment) throws PersistenceRuntimeException
  {
    // Whether the row is new must be decided before super.persist, which can give the object its
    // database id.
    final boolean isNew = !Id.isValidPkId(groupAssignment.getId());
    super.persist(groupAssignment);
    // Listeners are told only about newly created rows that have a group; updates notify nobody.
    if(isNew && groupAssignment.getGroupId() != null)
    {
      // notify
      final Collection<GroupAssociationListener> listeners = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.groupAssociationListener");
      listeners.forEach(listener -> listener.groupAssociationCreated(groupAssignment));
    }
  }

  /**
   * @return SQL that will return results typically from {@link GroupAssignment#DATA_TYPE},
   * aliased to ccg.
   */
  private String getSQLContentGroupByCourseMembershipEnrolled(Optional<DbObjectMap> vMap)
  {
    // Selects the ccg columns for assigned rows of available groups that the membership belongs
    // to. The SQL ends inside its WHERE clause with one placeholder, so callers can append further
    // AND conditions.
    return (new StringBuilder()).append("SELECT ").append(
      vMap.orElse(AnnotationMappingFactory.getMap(GroupAssignment.class)).getSelectColumnListSql("ccg")).append(' ').append(
      "FROM course_content_group ccg JOIN groups g ON g.pk1 = ccg.groups_pk1 AND ccg.assigned_ind='Y' AND g.available_ind='Y' JOIN group_users gu ON gu.groups_pk1 = g.pk1 WHERE gu.course_users_pk1 = ?"
    ).toString();
  }

  /**
   * @return SQL that will return results typically from {@link GroupAssignment#DATA_TYPE},
   * aliased to ccg.
   */
  private String getSQLContentGroupByCourseMembershipHasAttempted(Optional<DbObjectMap> vMap)
  {
    // Selects assigned rows whose group attempts have status 6 or 7 and carry an attempt graded
    // for the membership. Group availability is not checked on this path. Like the enrolled
    // builder, it ends inside WHERE with one placeholder.
    return (new StringBuilder()).append("SELECT ").append(
      vMap.orElse(AnnotationMappingFactory.getMap(GroupAssignment.class)).getSelectColumnListSql("ccg")).append(' ').append(
      "FROM course_content_group ccg JOIN group_attempt gat ON ccg.pk1 = gat.course_content_group_pk1 AND ccg.assigned_ind='Y' AND gat.status IN ('6','7') JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 JOIN gradebook_grade gg ON gg.pk1 = at.gradebook_grade_pk1 WHERE gg.course_users_pk1 = ?"
    ).toString();
  }
}
