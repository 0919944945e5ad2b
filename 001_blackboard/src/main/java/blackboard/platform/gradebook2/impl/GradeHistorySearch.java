package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;

import java.util.Calendar;

/**
 * Criteria for reading the grade history (gradebook_log) of one column: optionally one student,
 * entries logged since a date, oldest or newest first.
 */
public class GradeHistorySearch
{
  private final Id _gradableItemId;
  private Id _userId;
  private Calendar _since;
  private boolean _ascending = true;

  /**
   * @param gradableItemId the column; required
   */
  public GradeHistorySearch(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public GradeHistorySearch setUserId(Id userId)
  {
    _userId = userId;
    return this;
  }

  public GradeHistorySearch setSince(Calendar since)
  {
    _since = since;
    return this;
  }

  public GradeHistorySearch setAscending(boolean ascending)
  {
    _ascending = ascending;
    return this;
  }

  /**
   * @return the select query of the matching history entries
   */
  public SimpleSelectQuery getQuery()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(AnnotationMappingFactory.getMap(GradeHistoryEntry.class));
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("gradableItemId", _gradableItemId));
    // Filters by user only when Id.isValid accepts the id; otherwise entries of all users are
    // returned.
    if (Id.isValid(_userId))
    {
      c.add(c.createBuilder().equal("userId", _userId));
    }
    if (_since != null)
    {
      // Inclusive: entries logged exactly at since are returned.
      c.add(c.createBuilder().greaterThanEqual("dateLogged", _since));
    }
    OrderBy ob = q.getOrderBy();
    // Ordered by date only, so entries with the same date have no fixed order.
    ob.add(_ascending ? ob.ascending("dateLogged") : ob.descending("dateLogged"));
    return q;
  }
}
