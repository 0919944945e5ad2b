/*
 * One stored row of gradebook_item_stat: the mean and median score of a column, with the ids of
 * its course and column. toItemStatsByItemId turns a course's list of rows into a lookup by column
 * id. Mean and median are held as BigDecimal; the Double getters convert them and pass null
 * through unchanged.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.GradableItem;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached statistics (mean and median score) of one gradebook column. The cache is dropped
 * whenever a grade of the column, or any column of the course, changes.
 */
@Table("gradebook_item_stat")
public class CachedItemStat extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CachedItemStat.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  @Column("date_created")
  private Calendar _dateCreated;

  @Column("mean")
  private BigDecimal _mean;

  @Column("median")
  private BigDecimal _median;

  /**
   * @param itemStats the statistics of a course
   * @return the same statistics keyed by column id
   */
  public static Map<Id, CachedItemStat> toItemStatsByItemId(Collection<CachedItemStat> itemStats)
  {
    // A null collection gives an empty map, not null.
    Map<Id, CachedItemStat> result = new HashMap<>();
    if (itemStats != null)
    {
      for (CachedItemStat stat : itemStats)
      {
        // If two stats share a column id, the one met later replaces the earlier: for column A
        // with stats s1 then s2, the map holds s2.
        result.put(stat.getGradableItemId(), stat);
      }
    }
    return result;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  public BigDecimal getMeanBigDecimal()
  {
    return _mean;
  }

  /**
   * A missing mean stays null rather than becoming 0. doubleValue may round: a stored
   * 0.666666666667 becomes the nearest double.
   */
  public Double getMean()
  {
    return (_mean == null) ? null : _mean.doubleValue();
  }

  public void setMean(BigDecimal mean)
  {
    _mean = mean;
  }

  public BigDecimal getMedianBigDecimal()
  {
    return _median;
  }

  /**
   * Converts the same way as getMean, with null kept as null.
   */
  public Double getMedian()
  {
    return (_median == null) ? null : _median.doubleValue();
  }

  public void setMedian(BigDecimal median)
  {
    _median = median;
  }
}
