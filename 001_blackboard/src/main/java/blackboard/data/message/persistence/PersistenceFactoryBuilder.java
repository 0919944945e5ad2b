package blackboard.data.message.persistence;

import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.message.persistence.impl.flatfile.FlatFilePersistenceFactory;
import blackboard.data.message.persistence.impl.relational.RelationalPersistenceFactory;
import blackboard.persist.Id;
import blackboard.persist.PkId;

/**
 * Picks the course message persistence of a course. A course keeps its messages in the mode
 * named by its course registry entry {@value #MODE_KEY} ({@value #MODE_FLAT_FILE} or
 * {@value #MODE_RELATIONAL}); without one, the system registry entry of the same key decides, and
 * without that the relational store is used. Courses whose messages are still in flat files carry
 * {@value #MODE_FLAT_FILE} until the flat-file to relational migration has moved them.
 */
public class PersistenceFactoryBuilder
{
  /** Registry key of the course message persistence mode. */
  public static final String MODE_KEY = "course_msg_persistence_mode";
  public static final String MODE_FLAT_FILE = "flatfile";
  public static final String MODE_RELATIONAL = "relational";

  /**
   * @return the persistences of the course's mode
   */
  public PersistenceFactory getFactory(Id courseId)
  {
    return isRelationalMode(courseId) ? new RelationalPersistenceFactory() : new FlatFilePersistenceFactory();
  }

  /**
   * @return whether the course keeps its messages in the relational store
   */
  public boolean isRelationalMode(Id courseId)
  {
    // Any value other than "flatfile" (in any case) counts as relational, unknown values included.
    return !MODE_FLAT_FILE.equalsIgnoreCase(getPersistenceModeString(courseId));
  }

  /**
   * @return the mode name of the course: its course registry entry, else the system's
   */
  protected String getPersistenceModeString(Id courseId)
  {
    // The system entry is read first because it is the default of the course lookup.
    String systemMode = SystemRegistryUtil.getString(MODE_KEY, MODE_RELATIONAL);
    // Without a usable course id there is no course entry, so the system mode decides.
    if (null == courseId || !PkId.isValidPkId(courseId))
    {
      return systemMode;
    }
    return CourseRegistryUtil.getString(courseId, MODE_KEY, systemMode);
  }
}
