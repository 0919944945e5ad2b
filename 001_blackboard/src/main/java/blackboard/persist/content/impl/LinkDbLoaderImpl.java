/*
 * Reads Link rows through LinkDbMap.MAP by id, by referrer, by the object a link points at, or by
 * course. Every course-scoped method goes through loadInCourse. It first collects, with the raw
 * COURSE_LINK_IDS query, the ids of links whose referrer is in the course. It then runs a mapped
 * select limited to those ids, optionally narrowed by the caller and always ordered by id. Each
 * overload without a Connection passes null on.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads course links from the link table through {@link LinkDbMap}. A link belongs to the course of
 * its referrer: the content item, announcement or course menu entry that holds it.
 */
public class LinkDbLoaderImpl extends NewBaseDbLoader<Link> implements LinkDbLoader
{
  /** Ids of the links whose referrer is in the course. */
  private static final String COURSE_LINK_IDS =
      "SELECT l.pk1 FROM link l"
      + " LEFT JOIN course_contents cc ON cc.pk1 = l.course_contents_pk1"
      + " LEFT JOIN announcements a ON a.pk1 = l.announcements_pk1"
      + " LEFT JOIN course_toc t ON t.pk1 = l.course_toc_pk1"
      + " WHERE COALESCE(cc.crsmain_pk1, a.crsmain_pk1, t.crsmain_pk1) = ?";

  /** Name of the mapping that holds the referrer id of each referrer type. */
  private static String referrerMapping(Link.ReferrerType type)
  {
    // A type that is neither ANNOUNCEMENT nor COURSE_TOC, null included, falls through to
    // CourseContentId, since equals on a constant with a null argument is false.
    if (Link.ReferrerType.ANNOUNCEMENT.equals(type))
    {
      return "AnnouncementId";
    }
    if (Link.ReferrerType.COURSE_TOC.equals(type))
    {
      return "CourseTocId";
    }
    return "CourseContentId";
  }

  @Override
  public Link loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Link loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, connection);
  }

  @Override
  public BbList<Link> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public BbList<Link> loadByCourseId(Id courseId, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    return loadInCourse(courseId, null, connection);
  }

  /**
   * @param narrow adds further conditions to the query of the course's links; may be null
   */
  private BbList<Link> loadInCourse(Id courseId, java.util.function.Consumer<SimpleSelectQuery> narrow,
                                    Connection connection) throws PersistenceException
  {
    List<Id> ids = new ArrayList<>();
    // COALESCE takes the course of whichever referrer join matched. For example, a link with only
    // course_toc_pk1 set has null cc and a columns, so t.crsmain_pk1 is compared. This query is
    // built without the caller's connection; only the later select gets it.
    try (JdbcQueryHelper q = new JdbcQueryHelper(COURSE_LINK_IDS))
    {
      q.setId(1, courseId);
      while (q.next())
      {
        ids.add(q.getId(1, Link.DATA_TYPE));
      }
    }
    // A course with no links returns an empty list here, so the second query never runs with an
    // empty IN list.
    if (ids.isEmpty())
    {
      return new BbList<>();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    // The IN list holds every link id of the course, so its size grows with the course.
    query.getCriteria().add(query.getCriteria().in("id", ids.toArray()));
    if (narrow != null)
    {
      // The caller's extra conditions are added to the same criteria as the id list.
      narrow.accept(query);
    }
    query.addOrderBy("id");
    return loadList(query, connection);
  }

  @Override
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByReferrerIdAndType(referrerId, referrerType, null);
  }

  @Override
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    // Selects on the referrer column that referrerMapping chooses; loadObject returns a single
    // link.
    query.addWhere(referrerMapping(referrerType), referrerId);
    return loadObject(query, connection);
  }

  /** The link of the referrer that leads to a discussion forum. */
  @Override
  public Link loadForumLinkByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.addWhere(referrerMapping(referrerType), referrerId);
    query.addWhere("LinkSourceTable", Link.ReferredToType.FORUM);
    // Passes a null connection, since this method has no overload that takes one.
    return loadObject(query, null);
  }

  @Override
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType)
      throws PersistenceException
  {
    return loadByReferrerTypeAndCourseId(courseId, referrerType, null);
  }

  @Override
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType, Connection connection)
      throws PersistenceException
  {
    String mapping = referrerMapping(referrerType);
    // Keeps the course links whose column for this referrer type is not null. The mapping name is
    // worked out once, outside the lambda.
    return loadInCourse(courseId, q -> q.addNotNullWhere(mapping), connection);
  }

  @Override
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId) throws PersistenceException
  {
    return loadByLinkIdsAndCourseId(linkIds, courseId, null);
  }

  @Override
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId, Connection connection)
      throws PersistenceException
  {
    // Null or empty input returns an empty list without any query.
    if (linkIds == null || linkIds.isEmpty())
    {
      return new ArrayList<>();
    }
    // Ids outside the course drop out: with linkIds 5 and 9 and course links 5 and 7, only link 5
    // comes back.
    return loadInCourse(courseId, q -> q.getCriteria().add(q.getCriteria().in("id", linkIds.toArray())), connection);
  }

  @Override
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferredToIdAndType(referredToId, referredToType, null);
  }

  @Override
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType,
                                                Connection connection) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    // Both the target id and its kind are matched, since link_source_pk1 alone names no table.
    query.addWhere("LinkSourceId", referredToId);
    query.addWhere("LinkSourceTable", referredToType);
    query.addOrderBy("id");
    return loadList(query, connection);
  }

  @Override
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType)
      throws PersistenceException
  {
    return loadByReferredToTypeAndCourseId(courseId, referredToType, null);
  }

  @Override
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType,
                                                    Connection connection) throws PersistenceException
  {
    return loadInCourse(courseId, q -> q.addWhere("LinkSourceTable", referredToType), connection);
  }

  /**
   * The referrers of the course's links whose target row is still in its table (the table of the
   * link's referred-to type).
   */
  @Override
  public List<Id> loadExistingReferrerIds(Id courseId) throws PersistenceException
  {
    List<Id> result = new ArrayList<>();
    // Runs one existence query per course link, against the table of the link's referred-to type.
    // A referrer id is added once per matching link, so a referrer with two live links appears
    // twice.
    for (Link link : loadByCourseId(courseId))
    {
      String table = link.getReferredToType().getDbObjectMap().getTableName();
      // The table name comes from the type's object map and is spliced into the SQL; only the key
      // is a bound parameter.
      try (JdbcQueryHelper q = new JdbcQueryHelper("SELECT 1 FROM " + table + " WHERE pk1 = ?"))
      {
        q.setId(1, link.getReferredToId());
        if (q.next())
        {
          result.add(link.getReferrerId());
        }
      }
    }
    return result;
  }

  /** The course's links to the object whose title holds the label. */
  @Override
  public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId,
                                                                      Link.ReferredToType referredToType,
                                                                      String labelName)
      throws KeyNotFoundException, PersistenceException
  {
    return loadInCourse(courseId, q -> {
      q.addWhere("LinkSourceId", referredToId);
      q.addWhere("LinkSourceTable", referredToType);
      // The label gets % on both ends, so it matches anywhere in the title. Any % or _ inside it
      // also acts as a wildcard, and a null label becomes the text null.
      q.addLikeWhere("Title", "%" + labelName + "%");
    }, null);
  }

  @Override
  public List<Link> loadListByReferrerIdAndType(Link.ReferrerType referrerType, List<Id> referrerIdList,
                                                Connection connection) throws PersistenceException
  {
    // This lookup is not limited to a course; null or empty input returns an empty list without a
    // query.
    if (referrerIdList == null || referrerIdList.isEmpty())
    {
      return new ArrayList<>();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.getCriteria().add(query.getCriteria().in(referrerMapping(referrerType), referrerIdList.toArray()));
    query.addOrderBy("id");
    return loadList(query, connection);
  }
}
