package blackboard.data.registry;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;

/**
 * Reads and writes single course settings of the course registry. Failures of the database come
 * out as PersistenceRuntimeException.
 */
public final class CourseRegistryUtil
{
  private CourseRegistryUtil()
  {
  }

  /**
   * Returns the value stored under the key for the course, or defaultValue when there is none.
   */
  public static String getString( Id courseId, String key, String defaultValue )
  {
    try
    {
      // A missing entry can come back as null or as KeyNotFoundException; both give defaultValue.
      CourseRegistryEntry entry = CourseRegistryEntryDbLoader.Default.getInstance().loadByKeyAndCourseId( key, courseId );
      return entry == null ? defaultValue : entry.getValue();
    }
    catch ( KeyNotFoundException e )
    {
      return defaultValue;
    }
    catch ( PersistenceException e )
    {
      // Other database failures become unchecked, so callers need no throws clause.
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Stores the value under the key for the course, replacing the value stored before.
   */
  public static void setString( Id courseId, String key, String value )
  {
    try
    {
      CourseRegistryEntry entry;
      try
      {
        entry = CourseRegistryEntryDbLoader.Default.getInstance().loadByKeyAndCourseId( key, courseId );
      }
      catch ( KeyNotFoundException e )
      {
        // No entry for this course and key yet, so a new one is built and stored below with the
        // given value.
        entry = new CourseRegistryEntry( courseId, key, null );
      }
      entry.setValue( value );
      CourseRegistryEntryDbPersister.Default.getInstance().persist( entry );
    }
    catch ( PersistenceException | ValidationException e )
    {
      // Validation failures are wrapped like database failures, so callers see one unchecked
      // exception type.
      throw new PersistenceRuntimeException( e );
    }
  }
}
