/*
 * A parent-child course link stored as three Id attributes in the BbObject map: the parent course,
 * the child course and the data source. CourseCourseManager.loadParent returns such a link for a
 * child course.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The link between a parent (master) course and one of its child courses, as made when courses
 * are cross-listed or merged.
 */
public class CourseCourse extends BbObject
{
  private static final long serialVersionUID = -8617201003521932247L;

  public static final DataType DATA_TYPE = new DataType( CourseCourse.class );

  public CourseCourse()
  {
    // All three ids start as UNSET_ID, so a new link points at no course until both course setters
    // are called.
    _bbAttributes.setId( "ParentCourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ChildCourseId", Id.UNSET_ID );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    // DATA_TYPE names this class to the persistence layer.
    return DATA_TYPE;
  }

  public Id getParentCourseId()
  {
    return _bbAttributes.getSafeId( "ParentCourseId" );
  }

  public void setParentCourseId( Id parentCourseId )
  {
    _bbAttributes.setId( "ParentCourseId", parentCourseId );
  }

  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId( "ChildCourseId" );
  }

  public void setChildCourseId( Id childCourseId )
  {
    _bbAttributes.setId( "ChildCourseId", childCourseId );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }
}
