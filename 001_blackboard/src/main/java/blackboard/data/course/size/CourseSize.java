package blackboard.data.course.size;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The disk usage of one course, in bytes, as the disk usage task last measured it: the legacy
 * course folder, the course files in the content system and the course's private (protected)
 * documents. One row per course.
 */
@Table("course_size")
public class CourseSize extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseSize.class );

  @Column( value = "crsmain_pk1", def = "courseId" )
  @RefersTo( Course.class )
  private Id _courseId;

  /**
   * Sizes are nullable: null means not measured, and getSizeTotal counts it as 0.
   */
  @Column( value = "size_legacy_files", def = "sizeLegacyFiles" )
  private Long _sizeLegacyFiles;

  @Column( value = "size_course_files", def = "sizeCourseFiles" )
  private Long _sizeCourseFiles;

  @Column( value = "size_protected_files", def = "sizeProtectedFiles" )
  private Long _sizeProtectedFiles;

  /**
   * The loaded course is kept for reuse. It is not a column and is excluded from serialization.
   * setCourseId clears it, so it never describes a different course.
   */
  private transient Course _course;

  public CourseSize()
  {
  }

  /**
   * A new, unsaved size record for a course; every size is unset.
   */
  public CourseSize( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
    _course = null;
  }

  /**
   * @return the course this record measures, loaded on first use
   */
  public Course getCourse()
  {
    // Load failures are rethrown unchecked, since the getter declares no checked exception.
    if ( _course == null )
    {
      try
      {
        _course = CourseDbLoader.Default.getInstance().loadById( _courseId );
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
    }
    return _course;
  }

  public Long getSizeLegacyFiles()
  {
    return _sizeLegacyFiles;
  }

  public void setSizeLegacyFiles( Long sizeLegacyFiles )
  {
    _sizeLegacyFiles = sizeLegacyFiles;
  }

  public Long getSizeCourseFiles()
  {
    return _sizeCourseFiles;
  }

  public void setSizeCourseFiles( Long sizeCourseFiles )
  {
    _sizeCourseFiles = sizeCourseFiles;
  }

  public Long getSizeProtectedFiles()
  {
    return _sizeProtectedFiles;
  }

  public void setSizeProtectedFiles( Long sizeProtectedFiles )
  {
    _sizeProtectedFiles = sizeProtectedFiles;
  }

  /**
   * @return the sum of the sizes that are set, in bytes
   */
  public long getSizeTotal()
  {
    // Example: legacy 1000, course files unset and protected 500 give 1500.
    return nz( _sizeLegacyFiles ) + nz( _sizeCourseFiles ) + nz( _sizeProtectedFiles );
  }

  private static long nz( Long value )
  {
    return value == null ? 0L : value;
  }
}
