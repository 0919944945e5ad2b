/*
 * Each public loader builds a SimpleSelectQuery over AnnouncementDbMap and runs it through the
 * NewBaseDbLoader helpers loadObject and loadList. The path is the same each time: query() starts
 * the query, addWhere adds equality filters, available or unavailable adds the draft and
 * date-window rules, ordered or sortBy fixes the order, and first trims the loaded list in memory.
 * Overloads without a Connection pass null down to the full form. Dismissed-announcement filtering
 * and unread counts bypass the map and run raw SQL on announcement_status through JdbcQueryHelper.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.BbList;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.AnnouncementsStatistics;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads announcements from the announcements table through {@link AnnouncementDbMap}.
 * <p>
 * An announcement is <i>available</i> when it is not a draft and <i>active</i>: permanent, or today
 * lies in its restriction window (an open start or end does not restrict). Lists come in the
 * announcements' order (position, then newest first). A user has read an announcement once a status
 * row of the user exists for it (announcement_status: a dismissed announcement is read too).
 */
public class AnnouncementDbLoaderImpl extends NewBaseDbLoader<Announcement> implements AnnouncementDbLoader
{
  /** Course announcements of the user's enrolled courses that are available and have no status row of the user. */
  private static final String UNREAD =
      "SELECT a.crsmain_pk1, COUNT(*) FROM announcements a"
      + " JOIN course_users cu ON cu.crsmain_pk1 = a.crsmain_pk1 AND cu.users_pk1 = ? AND cu.row_status = 0"
      + " WHERE a.announcement_type = 'C' AND a.is_draft = 'N'"
      + " AND (a.permanent_ind = 'Y' OR ((a.start_date IS NULL OR a.start_date <= CURRENT_TIMESTAMP)"
      + " AND (a.end_date IS NULL OR a.end_date >= CURRENT_TIMESTAMP)))"
      + " AND NOT EXISTS (SELECT 1 FROM announcement_status s WHERE s.announcements_pk1 = a.pk1 AND s.users_pk1 = ?)";

  // ------------------------------------------------------------------ query building

  private static SimpleSelectQuery query()
  {
    // A new query is built on every call because the helper methods below add criteria to it in
    // place.
    return new SimpleSelectQuery(AnnouncementDbMap.MAP);
  }

  /** Permanent, or now inside the restriction window. */
  private static Criterion active(Criteria c)
  {
    // The window is checked against the application server's clock when the query is built, unlike
    // UNREAD, which uses the database's CURRENT_TIMESTAMP.
    Calendar now = Calendar.getInstance();
    // Worked case: not permanent, open start, end yesterday gives false OR (true AND false), so
    // the announcement is inactive. If IsPermanent is true, the dates are ignored.
    return c.or(c.equal("IsPermanent", Boolean.TRUE),
                c.and(c.or(c.isNull("RestrictionStartDate"), c.lessThanEqual("RestrictionStartDate", now)),
                      c.or(c.isNull("RestrictionEndDate"), c.greaterThanEqual("RestrictionEndDate", now))));
  }

  /** Not a draft, and active when asked. */
  private static void available(SimpleSelectQuery q, boolean activeOnly)
  {
    // The draft filter always applies; activeOnly only decides whether the date window is added on
    // top of it.
    q.addWhere("IsDraft", Boolean.FALSE);
    if (activeOnly)
    {
      // active builds its criterion from the query's own Criteria object before adding it back to
      // that object.
      q.getCriteria().add(active(q.getCriteria()));
    }
  }

  /** Neither a posted (available and active) announcement: a draft or outside its window. */
  private static void unavailable(SimpleSelectQuery q)
  {
    Criteria c = q.getCriteria();
    // This negates the whole active test, not the window alone. A permanent non-draft therefore
    // never matches here, while a draft matches whatever its dates.
    c.add(c.or(c.equal("IsDraft", Boolean.TRUE), c.not(active(c))));
  }

  private static void ordered(SimpleSelectQuery q)
  {
    // Position comes first; id descending breaks ties, so announcements with equal positions
    // always come back in the same order.
    q.addOrderBy("OrderNum", true);
    q.addOrderBy("id", false);
  }

  /** The first limit entries; all of them for a limit of 0 or less. */
  private static BbList<Announcement> first(BbList<Announcement> list, int limit)
  {
    // When no trimming is needed, the input list object itself is returned. For example, limit 5
    // on three entries returns the input, while limit 2 on three entries copies entries 0 and 1
    // into a new list.
    if (limit <= 0 || list.size() <= limit)
    {
      return list;
    }
    BbList<Announcement> result = new BbList<>();
    result.addAll(list.subList(0, limit));
    return result;
  }

  // ------------------------------------------------------------------ by id and type

  @Override
  public Announcement loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Announcement loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("id", id);
    return loadObject(q, con);
  }

  @Override
  public BbList<Announcement> loadByType(Announcement.Type type) throws KeyNotFoundException, PersistenceException
  {
    return loadByType(type, null);
  }

  @Override
  public BbList<Announcement> loadByType(Announcement.Type type, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery q = query();
    // No draft or window filter is applied: every announcement of the type comes back, in position
    // order.
    q.addWhere("Type", type);
    ordered(q);
    return loadList(q, con);
  }

  @Override
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, boolean availableOnly)
      throws KeyNotFoundException, PersistenceException
  {
    // With availableOnly false this falls to loadByType, which keeps drafts too. So false here
    // means no availability filter at all, unlike the active flag of the four-argument form.
    return availableOnly ? loadAvailableByType(type, 0, true, null) : loadByType(type, null);
  }

  @Override
  public BbList<Announcement> loadAvailableByType(Announcement.Type type) throws KeyNotFoundException,
      PersistenceException
  {
    // A limit of 0 means first does no trimming, so the whole available list is returned.
    return loadAvailableByType(type, 0, true, null);
  }

  @Override
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByType(type, 0, true, con);
  }

  @Override
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit) throws KeyNotFoundException,
      PersistenceException
  {
    return loadAvailableByType(type, limit, true, null);
  }

  @Override
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit, boolean active, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("Type", type);
    available(q, active);
    ordered(q);
    // The limit is applied only after all matching rows are loaded. active false keeps inactive
    // non-drafts but still drops drafts.
    return first(loadList(q, con), limit);
  }

  // ------------------------------------------------------------------ by course and user

  @Override
  public BbList<Announcement> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public BbList<Announcement> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    ordered(q);
    return loadList(q, con);
  }

  /** The available system announcements. */
  @Override
  public BbList<Announcement> loadAvailableByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    // The type is fixed to SYSTEM; userId only serves to drop the announcements that user
    // dismissed.
    return loadAvailableByUserId(userId, 0, null);
  }

  @Override
  public BbList<Announcement> loadAvailableByUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadAvailableByUserId(userId, 0, con);
  }

  @Override
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit) throws KeyNotFoundException,
      PersistenceException
  {
    return loadAvailableByUserId(userId, limit, null);
  }

  /** The available system announcements that the user has not dismissed. */
  @Override
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("Type", Announcement.Type.SYSTEM);
    available(q, true);
    ordered(q);
    // Dismissed entries are dropped before trimming. With A, B, C, D loaded, B dismissed and limit
    // 2, the result is A, C rather than A alone.
    return first(withoutDismissed(loadList(q, con), userId), limit);
  }

  @Override
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit) throws KeyNotFoundException,
      PersistenceException
  {
    return loadAvailableByCourseId(courseId, limit, null);
  }

  @Override
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    available(q, true);
    ordered(q);
    // There is no user filter here, so dismissed announcements stay in the result.
    return first(loadList(q, con), limit);
  }

  @Override
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean active)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableByCourseIdAndUserId(courseId, userId, limit, active, null);
  }

  /** The course's available announcements that the user has not dismissed. */
  @Override
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean active,
                                                               Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    available(q, active);
    ordered(q);
    // As in the system case, dismissed entries are removed before the limit, and active false
    // keeps out-of-window non-drafts.
    return first(withoutDismissed(loadList(q, con), userId), limit);
  }

  @Override
  public BbList<Announcement> loadUnavailableByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadUnavailableByUserId(userId, 0, null);
  }

  @Override
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit) throws KeyNotFoundException,
      PersistenceException
  {
    return loadUnavailableByUserId(userId, limit, null);
  }

  /** The system announcements that are drafts or outside their window. */
  @Override
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("Type", Announcement.Type.SYSTEM);
    // The query does not use userId, so every user gets the same list of draft or out-of-window
    // system announcements.
    unavailable(q);
    ordered(q);
    return first(loadList(q, con), limit);
  }

  /** Drops the announcements that the user dismissed (status row with hidden_ind 'Y'). */
  private static BbList<Announcement> withoutDismissed(BbList<Announcement> list, Id userId)
  {
    // An invalid user id or an empty list skips the database call and returns the input list
    // itself.
    if (!Id.isValid(userId) || list.isEmpty())
    {
      return list;
    }
    List<Id> dismissed = new ArrayList<>();
    // This loads every id the user dismissed, not only those in the list, and then filters in
    // memory. contains on the ArrayList scans it once per announcement.
    try (JdbcQueryHelper q = new JdbcQueryHelper(
        "SELECT announcements_pk1 FROM announcement_status WHERE users_pk1 = ? AND hidden_ind = 'Y'"))
    {
      q.setId(1, userId);
      while (q.next())
      {
        // The column is read as an announcement Id so it can be compared with the loaded
        // announcements' ids.
        dismissed.add(q.getId(1, Announcement.DATA_TYPE));
      }
    }
    BbList<Announcement> result = new BbList<>();
    for (Announcement a : list)
    {
      // A status row whose hidden_ind is not 'Y' keeps the announcement; being read alone does not
      // remove it here.
      if (!dismissed.contains(a.getId()))
      {
        result.add(a);
      }
    }
    return result;
  }

  @Override
  public List<Announcement> getSystemLoginAnnouncements(int maxCount) throws PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("Type", Announcement.Type.SYSTEM);
    q.addWhere("ShowOnLogin", Boolean.TRUE);
    available(q, true);
    ordered(q);
    // A maxCount of 0 or less returns every available login announcement.
    return first(loadList(q, null), maxCount);
  }

  // ------------------------------------------------------------------ by creator

  @Override
  public List<Announcement> loadByCreatorUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(userId, null, null, null);
  }

  @Override
  public List<Announcement> loadByCreatorUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCreatorUserId(userId, null, null, con);
  }

  @Override
  public List<Announcement> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCreatorUserId(userId, startDate, endDate, null);
  }

  /** The user's announcements created between the dates (an open date does not restrict). */
  @Override
  public List<Announcement> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CreatorUserId", userId);
    if (startDate != null)
    {
      // Both bounds are inclusive. An end bound set at midnight keeps an announcement created
      // exactly then but drops any created later that day.
      q.getCriteria().add(q.getCriteria().greaterThanEqual("createdDate", startDate));
    }
    if (endDate != null)
    {
      q.getCriteria().add(q.getCriteria().lessThanEqual("createdDate", endDate));
    }
    // Newest creation comes first; position plays no part here, unlike in the other lists.
    q.addOrderBy("createdDate", false);
    return loadList(q, con);
  }

  // ------------------------------------------------------------------ counts and lists of a course

  /** The newest announcement of the course (by creation) and the number of them. */
  @Override
  public AnnouncementsStatistics getCourseAnnouncementsStatistics(Id courseId, boolean availableOnly)
      throws PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    if (availableOnly)
    {
      // With availableOnly set, drafts and out-of-window announcements are left out of both the
      // count and the newest pick.
      available(q, true);
    }
    q.addOrderBy("createdDate", false);
    // id descending decides between announcements created at the same instant.
    q.addOrderBy("id", false);
    // Every matching row is loaded just to count them and take the first. An empty course yields a
    // null newest announcement and a count of 0.
    List<Announcement> all = loadList(q, null);
    return new AnnouncementsStatistics(all.isEmpty() ? null : all.get(0), all.size());
  }

  @Override
  public Map<Id, Integer> getUnreadCounts(Id userId) throws PersistenceException
  {
    Map<Id, Integer> counts = new LinkedHashMap<>();
    // UNREAD ends inside its WHERE clause, so GROUP BY is appended directly. A course with nothing
    // unread returns no row and is absent from the map.
    try (JdbcQueryHelper q = new JdbcQueryHelper(UNREAD + " GROUP BY a.crsmain_pk1"))
    {
      // The user id fills both placeholders: the enrolment join and the NOT EXISTS status check.
      q.setId(1, userId);
      q.setId(2, userId);
      while (q.next())
      {
        // Column 1 is read as a course Id and column 2 as the count; the LinkedHashMap keeps the
        // order of the rows as returned.
        counts.put(q.getId(1, Course.DATA_TYPE), q.getInt(2));
      }
    }
    return counts;
  }

  @Override
  public Integer getUnreadCounts(Id userId, Id courseId) throws PersistenceException
  {
    // The added AND comes after the closing parenthesis of the NOT EXISTS subquery, so it filters
    // the outer announcements by course through the third placeholder.
    try (JdbcQueryHelper q = new JdbcQueryHelper(UNREAD + " AND a.crsmain_pk1 = ? GROUP BY a.crsmain_pk1"))
    {
      q.setId(1, userId);
      q.setId(2, userId);
      q.setId(3, courseId);
      // No row means nothing is unread in that course, including when the user has no enrolment
      // row with row_status 0, so the method returns 0 rather than null.
      return q.next() ? q.getInt(2) : Integer.valueOf(0);
    }
  }

  /**
   * @param sortName "title", "created", "modified", "start" or "end"; anything else sorts by
   *          position
   */
  private static void sortBy(SimpleSelectQuery q, String sortName, boolean ascending)
  {
    // Matching ignores case and surrounding spaces, so " Title " sorts by Title. A null name
    // becomes the empty string and takes the default.
    String name = sortName == null ? "" : sortName.trim().toLowerCase();
    switch (name)
    {
      // "subject" and "date" are accepted as aliases of "title" and "created" as well.
      case "title":
      case "subject":
        q.addOrderBy("Title", ascending);
        break;
      case "created":
      case "date":
        q.addOrderBy("createdDate", ascending);
        break;
      case "modified":
        q.addOrderBy("modifiedDate", ascending);
        break;
      case "start":
        q.addOrderBy("RestrictionStartDate", ascending);
        break;
      case "end":
        q.addOrderBy("RestrictionEndDate", ascending);
        break;
      default:
        // The default ignores ascending and always sorts positions upward.
        q.addOrderBy("OrderNum", true);
        break;
    }
    // id descending is always appended as the tie-breaker, whatever the direction requested.
    q.addOrderBy("id", false);
  }

  @Override
  public List<Announcement> loadAnnouncements(Id courseId, String sortName) throws PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    // Order is always ascending, and drafts and out-of-window announcements are included.
    sortBy(q, sortName, true);
    return loadList(q, null);
  }

  /** Posted: not a draft and active. */
  @Override
  public List<Announcement> loadPostedAnnouncements(Id courseId, String sortName) throws PersistenceException
  {
    SimpleSelectQuery q = query();
    q.addWhere("CourseId", courseId);
    available(q, true);
    sortBy(q, sortName, true);
    return loadList(q, null);
  }

  /**
   * The compare strings of the dates: "before"/"lt" (earlier than), "after"/"gt" (later than),
   * anything else the same day.
   */
  @Override
  public List<Announcement> searchAnnouncements(AnnouncementDbSearchParams p) throws PersistenceException
  {
    SimpleSelectQuery q = query();
    // A missing or invalid course id adds no course filter, so the search spans all courses.
    if (Id.isValid(p.getCourseId()))
    {
      q.addWhere("CourseId", p.getCourseId());
    }
    if (p.getTitle() != null && !p.getTitle().isEmpty())
    {
      // The title is wrapped in % on both sides for a case-insensitive substring match; a null or
      // empty title adds no filter.
      q.addCaseInsensitiveLikeWhere("Title", "%" + p.getTitle() + "%");
    }
    // Each compare call adds nothing when its date is null.
    compare(q, "createdDate", p.getCreated(), p.getCreatedCompare());
    compare(q, "modifiedDate", p.getModified(), p.getModifiedCompare());
    if (p.getAvailableOnly())
    {
      available(q, true);
    }
    // Unlike loadAnnouncements, the caller chooses the direction here.
    sortBy(q, p.getSort(), p.getSortAscending());
    return loadList(q, null);
  }

  private static void compare(SimpleSelectQuery q, String name, Calendar date, String how)
  {
    if (date == null)
    {
      return;
    }
    Criteria c = q.getCriteria();
    // A null or unrecognised compare string falls through to the same-day match.
    String op = how == null ? "" : how.trim().toLowerCase();
    if (op.equals("before") || op.equals("lt"))
    {
      // This is strictly earlier than the given instant, time of day included, not earlier than
      // the start of that day.
      c.add(c.lessThan(name, date));
    }
    else if (op.equals("after") || op.equals("gt"))
    {
      c.add(c.greaterThan(name, date));
    }
    else
    {
      // The clone leaves the caller's Calendar unchanged, and midnight is taken in that Calendar's
      // own time zone.
      Calendar start = (Calendar) date.clone();
      start.set(Calendar.HOUR_OF_DAY, 0);
      start.set(Calendar.MINUTE, 0);
      start.set(Calendar.SECOND, 0);
      start.set(Calendar.MILLISECOND, 0);
      Calendar end = (Calendar) start.clone();
      // The day is half-open: a date at 10:30 gives the range from 00:00 that day up to, but not
      // including, 00:00 the next day. add rolls over month and year ends.
      end.add(Calendar.DAY_OF_MONTH, 1);
      c.add(c.greaterThanEqual(name, start));
      c.add(c.lessThan(name, end));
    }
  }
}
