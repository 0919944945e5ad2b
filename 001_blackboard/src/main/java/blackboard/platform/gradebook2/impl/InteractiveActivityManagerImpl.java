package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.InteractiveActivityManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Interactive activity manager. Each activity of a user is one gradebook_activity row (user, course,
 * type, name, optional group and content, time); an activity count column's grade is the number of
 * its rows. Resetting a count deletes the rows up to a date.
 */
public class InteractiveActivityManagerImpl implements InteractiveActivityManager
{
  private static final String INSERT_ACTIVITY =
      "INSERT INTO gradebook_activity (users_pk1, crsmain_pk1, activity_type, activity_name, date_added)"
      + " VALUES (?, ?, ?, ?, ?)";

  /**
   * Each optional filter is bound twice as "? IS NULL OR col = ?". A null value drops that
   * condition and matches every row, while type and name always apply.
   */
  private static final String DELETE_ACTIVITY =
      "DELETE FROM gradebook_activity WHERE (? IS NULL OR users_pk1 = ?) AND activity_type = ? AND activity_name = ?"
      + " AND (? IS NULL OR groups_pk1 = ?) AND (? IS NULL OR course_contents_pk1 = ?)";

  /** The attempt's student and column, from the attempt's grade row. */
  private static final String ATTEMPT_OWNER =
      " users_pk1 = (SELECT cu.users_pk1 FROM gradebook_grade g JOIN course_users cu ON cu.pk1 = g.course_users_pk1"
      + " WHERE g.pk1 = ?) AND crsmain_pk1 = (SELECT cu.crsmain_pk1 FROM gradebook_grade g"
      + " JOIN course_users cu ON cu.pk1 = g.course_users_pk1 WHERE g.pk1 = ?) AND date_added <= ?";

  /**
   * ATTEMPT_OWNER starts with a space so the joined text reads "WHERE users_pk1". It takes the
   * grade id as parameters 1 and 2 and the cutoff date as 3.
   */
  private static final String RESET_ALL_FOR_ATTEMPT = "DELETE FROM gradebook_activity WHERE" + ATTEMPT_OWNER;

  /**
   * Parameter 4 is the grade id again. EXISTS keeps only rows whose type and name match an
   * activity count definition of the grade's column.
   */
  private static final String RESET_COLUMN_FOR_ATTEMPT =
      "DELETE FROM gradebook_activity WHERE" + ATTEMPT_OWNER
      + " AND EXISTS (SELECT 1 FROM gradebook_activity_count_def d JOIN gradebook_grade g ON g.gradebook_main_pk1 = d.gradebook_main_pk1"
      + " WHERE g.pk1 = ? AND d.activity_type = gradebook_activity.activity_type"
      + " AND d.activity_name = gradebook_activity.activity_name)";

  /**
   * Unlike the attempt resets, the date is bound as given, with no fallback to now.
   */
  private static final String RESET_GROUP =
      "DELETE FROM gradebook_activity WHERE groups_pk1 = ? AND date_added <= ?";

  /**
   * Deletes every activity of the course with no date limit. The return value is the number of
   * rows deleted.
   */
  private static final String RESET_COURSE = "DELETE FROM gradebook_activity WHERE crsmain_pk1 = ?";

  private final DefDAO _defDAO = new DefDAO();

  @Override
  public void postUserActivity(Id userId, String activityType, String activityName)
  {
    // The course comes from the current context, so this form only works inside a course context.
    insert(userId, ContextManagerFactory.getInstance().getContext().getCourseId(), activityType, activityName);
  }

  @Override
  public void postUserActivity(Id currentUserId, String activityType, String activityName, CourseMembership cm)
  {
    // With a membership, both user and course come from it and currentUserId is not used.
    insert(cm != null ? cm.getUserId() : currentUserId,
           cm != null ? cm.getCourseId() : ContextManagerFactory.getInstance().getContext().getCourseId(),
           activityType, activityName);
  }

  private void insert(Id userId, Id courseId, String activityType, String activityName)
  {
    // Only user, course, type, name and the time of insertion are written.
    new JdbcQueryHelper(INSERT_ACTIVITY).setId(1, userId).setId(2, courseId).setString(3, activityType)
        .setString(4, activityName).setCalendar(5, Calendar.getInstance()).executeUpdate();
  }

  @Override
  public void deleteUserActivity(Id userId, String activityType, String activityName, Id groupId, Id contentId)
  {
    // Ids that are not valid become null. An unset user, group or content therefore widens the
    // delete to all of them instead of matching nothing.
    Id user = Id.isValid(userId) ? userId : null;
    Id group = Id.isValid(groupId) ? groupId : null;
    Id content = Id.isValid(contentId) ? contentId : null;
    new JdbcQueryHelper(DELETE_ACTIVITY).setId(1, user).setId(2, user).setString(3, activityType)
        .setString(4, activityName).setId(5, group).setId(6, group).setId(7, content).setId(8, content).executeUpdate();
  }

  @Override
  public void persistActivityCountColumnDefs(Id courseId, List<ActivityCountColumnDef> defs)
  {
    for (ActivityCountColumnDef def : defs)
    {
      // The passed defs are changed in place.
      def.setCourseId(courseId);
      // Matching is by course, type and name. A def without a valid id that matches an existing
      // one takes that id, so persist updates the row rather than adding a second one.
      ActivityCountColumnDef existing = getActivityCountColumnDef(courseId, def.getActivityType(), def.getActivityName());
      if (existing != null && !Id.isValid(def.getId()))
      {
        def.setId(existing.getId());
      }
      _defDAO.persist(def);
    }
  }

  @Override
  public void copyDefinitions(Id origCourseId, Id copyCourseId)
  {
    for (ActivityCountColumnDef def : _defDAO.loadByCourse(origCourseId, null))
    {
      // Definitions already in the target course with the same type and name are skipped, so
      // copying twice adds nothing.
      if (getActivityCountColumnDef(copyCourseId, def.getActivityType(), def.getActivityName()) == null)
      {
        // A new object is built, so the source's id and course are not carried over.
        ActivityCountColumnDef copy = new ActivityCountColumnDef();
        copy.setCourseId(copyCourseId);
        copy.setActivityType(def.getActivityType());
        copy.setActivityName(def.getActivityName());
        _defDAO.persist(copy);
      }
    }
  }

  /**
   * Deletes every activity of the attempt's student in the course up to the date (up to now when
   * no date is given).
   */
  @Override
  public void resetInteractiveCountByAttempt(AttemptDetail attempt, Calendar date)
  {
    new JdbcQueryHelper(RESET_ALL_FOR_ATTEMPT).setId(1, attempt.getGradeId()).setId(2, attempt.getGradeId())
        .setCalendar(3, untilOrNow(date)).executeUpdate();
  }

  /**
   * Deletes the activities of the attempt's student that the attempt's column counts, up to the date
   * (up to now when no date is given, as when an attempt is graded without a last viewed time).
   */
  @Override
  public void resetActivityCounts(AttemptDetail attempt, Calendar date)
  {
    new JdbcQueryHelper(RESET_COLUMN_FOR_ATTEMPT).setId(1, attempt.getGradeId()).setId(2, attempt.getGradeId())
        .setCalendar(3, untilOrNow(date)).setId(4, attempt.getGradeId()).executeUpdate();
  }

  private static Calendar untilOrNow(Calendar date)
  {
    // A null date means up to now.
    return date != null ? date : Calendar.getInstance();
  }

  @Override
  public void resetGroupActivityCounts(Id groupId, Calendar date)
  {
    new JdbcQueryHelper(RESET_GROUP).setId(1, groupId).setCalendar(2, date).executeUpdate();
  }

  @Override
  public int resetAllStateAndActivityCounts(Id courseId)
  {
    return new JdbcQueryHelper(RESET_COURSE).setId(1, courseId).executeUpdate();
  }

  @Override
  public List<ActivityCountColumnDef> getActivityCountColumnDefs(Id courseId, String activityType)
  {
    return _defDAO.loadByCourse(courseId, activityType);
  }

  @Override
  public ActivityCountColumnDef getActivityCountColumnDef(Id courseId, String activityType, String activityName)
  {
    for (ActivityCountColumnDef def : _defDAO.loadByCourse(courseId, activityType))
    {
      // A null name never matches. With a null activityType, every definition of the course is
      // checked by name alone.
      if (activityName != null && activityName.equals(def.getActivityName()))
      {
        return def;
      }
    }
    return null;
  }

  /**
   * Data access for the activity count column definitions.
   */
  private static final class DefDAO extends SimpleDAO<ActivityCountColumnDef>
  {
    private DefDAO()
    {
      super(ActivityCountColumnDef.class, "Grade");
    }

    /**
     * A null activityType loads every definition of the course.
     */
    List<ActivityCountColumnDef> loadByCourse(Id courseId, String activityType)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("courseId", courseId);
      if (activityType != null)
      {
        q.addWhere("activityType", activityType);
      }
      // Copied into a new ArrayList so callers can change the result.
      return new ArrayList<>(getDAOSupport().loadList(q));
    }
  }
}
