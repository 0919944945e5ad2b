/*
 * Reads and writes the rows that pair a delegated grader with course users. loadAllByGrader
 * fetches a grader's stored rows through a criteria query. persist compares those rows with the
 * caller's collection, deleting unwanted rows before saving new ones.
 * loadStudentsWithNoStagedAttempts runs a separately named external query and maps its columns by
 * position. get() returns a new instance on every call.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegatedGraderUserDAO extends SimpleDAO<DelegatedGraderUser> {

  /**
   * Constructor.
   */
  private DelegatedGraderUserDAO() {
    super(DelegatedGraderUser.class, "Grade");
  }

  /**
   * Gets an initialized DAO.
   * 
   * @return a newly initialized DAO
   */
  public static DelegatedGraderUserDAO get() {
    return new DelegatedGraderUserDAO();
  }

  /**
   * Loads zero or more DelegatedGraderUser objects for a given delegated grader.
   * 
   * @param id The delegated grader ID.
   * @return the delegated grader users belonging to the grader identified by id
   */
  public Set<DelegatedGraderUser> loadAllByGrader(Id id) {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    // Only rows whose delegatedGraderId equals id are selected.
    c.add(cb.equal("delegatedGraderId", id));
    List<DelegatedGraderUser> rawList = getDAOSupport().loadList(q);
    // loadList() gives a List but we need a Set type, so...
    Set<DelegatedGraderUser> delegatedGraderUsers = new HashSet<DelegatedGraderUser>();
    // Copying into a HashSet merges entries that are equal by DelegatedGraderUser's equals and
    // hashCode. The result is always a newly built set.
    delegatedGraderUsers.addAll(rawList);
    return delegatedGraderUsers;
  }

  /**
   * Persist or remove the required delegated grader permutations.
   * 
   * @param delegatedGraderId The delegated grader ID.
   * @param delegatedUsers Permutations of users and graders.
   */
  public void persist(Id delegatedGraderId, Collection<DelegatedGraderUser> delegatedUsers) {
    // delete
    Set<DelegatedGraderUser> current = loadAllByGrader(delegatedGraderId);

    if (current != null) {
      // Deletion runs first, against the stored set: each stored row that delegatedUsers doesn't
      // contain is removed, and a null delegatedUsers removes them all. For example, stored {A, B}
      // and requested {B, C}: A is deleted, B is kept, and C is saved below.
      for (DelegatedGraderUser cur : current) {
        if (null == delegatedUsers || !delegatedUsers.contains(cur)) {
          deleteById(cur.getId());
        }
      }
    }

    // persist
    if (delegatedUsers != null) {
      for (DelegatedGraderUser user : delegatedUsers) {
        // Each requested row must carry this grader's id. The check runs per element inside the
        // save loop, so by the time it throws, the deletions above and any earlier saves have
        // already been issued.
        if (!user.getDelegatedGraderId().equals(delegatedGraderId)) {
          throw new IllegalArgumentException("Attempting to save a delegated grader group for a mismatched grader");
        }
        // Rows already stored are skipped, so only new pairings reach persist.
        if (current != null && current.contains(user)) {
          continue;
        }
        this.persist(user);
      }
    }
  }

  /**
   * Load students with no staged attempt for a delegated grader
   */
  public Set<DelegatedGraderUser> loadStudentsWithNoStagedAttempts(Id delegatedGraderId, Id gradableItemId,
      Id graderUserId) {
    String queryName = "gradebook2/gradebook/gradebook.load_students_with_no_staged_attempts";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName);
    query.setValue("delegated_grader_id", delegatedGraderId);
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);

    final Set<DelegatedGraderUser> delegatedGraderUsers = new HashSet<>();

    // The handler fills the outer set as a side effect and returns an empty list. It reads columns
    // by position: 1 is the row id, 2 the course membership id, 3 the delegated grader id, and 4 a
    // yes/no fixed-user flag.
    query.setResultHandler((SelectQuery selectQuery, ResultSet rst) -> {
      JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst);

      while (rst.next()) {
        DelegatedGraderUser delegatedGraderUser = new DelegatedGraderUser();
        delegatedGraderUser.setId(resultSetHelper.getId(1, DelegatedGraderUser.DATA_TYPE));
        delegatedGraderUser.setCourseUserId(resultSetHelper.getId(2, CourseMembership.DATA_TYPE));
        delegatedGraderUser.setDelegatedGraderId(resultSetHelper.getId(3, DelegatedGrader.DATA_TYPE));
        delegatedGraderUser.setFixedUser(resultSetHelper.getYesNo(4));

        delegatedGraderUsers.add(delegatedGraderUser);
      }

      return Collections.EMPTY_LIST;
    });

    // A PersistenceException is logged, not thrown, so the caller gets whatever rows were added
    // before the failure, possibly none.
    try {
      query.run();
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Failed to load delegatedGraderUsers", e);
    }

    return delegatedGraderUsers;
  }
}
