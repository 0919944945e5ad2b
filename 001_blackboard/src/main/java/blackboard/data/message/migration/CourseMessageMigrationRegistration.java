/*
 * Marks courses whose messages are being migrated by writing a JSON value under one course
 * registry key, and finds them again by loading every entry under that key. Setting a course
 * stores this node's id, the start time and an in-progress flag, and clearing deletes the entry.
 * The lookups keep the course ids whose value reads as in progress, whether it is a plain boolean
 * or the JSON form.
 */
package blackboard.data.message.migration;

import blackboard.base.NestedRuntimeException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track, through course registry values, of which course(s) are actively having their course messages migrated.
 *
 */
public class CourseMessageMigrationRegistration
{
  @VisibleForTesting
  public static final String COURSE_ID_OF_MIGRATING_COURSE = "COURSE_ID_OF_MIGRATING_COURSE";
  
  
  public static boolean isMigrationInProgressForCourse(Id courseId)
  {
    boolean isMigrationInProgressForCourse = false;
    // Ids that PkId.isValidPkId rejects give false without loading the registry.
    if (PkId.isValidPkId(courseId))
    {
      // Every call loads all entries for the key. A PersistenceException reaches the caller as
      // NestedRuntimeException.
      Set<Id> values = loadIdsOfCoursesCurrentlyBeingMigrated();
      isMigrationInProgressForCourse = values.contains(courseId);
    }
    return isMigrationInProgressForCourse;
  }
  
  /**
   * Will register the current time as the start time of migration for the course
   */
  public static void setMigrationInProgressForCourse(Id courseId) throws IOException
  {
    // Calendar.getInstance gives the current time, and only its milliseconds are stored.
    setMigrationInProgressForCourse(courseId, Calendar.getInstance());
    
  }
  
  
  @VisibleForTesting
  static void setMigrationInProgressForCourse(Id courseId, Calendar startMigrationTime) throws IOException
  {
    // Invalid ids are skipped without writing anything.
    if (PkId.isValidPkId(courseId))
    {
      String nodeId = PeerDiscoveryManagerFactory.getInstance().getNodeId();
      // The node id records which server started the migration, and the flag is always written as
      // true here.
      String courseMessageMigrationJson = CourseMessageMigrationJson.toJson(nodeId, startMigrationTime, true);
      CourseRegistryUtil.setString(courseId, COURSE_ID_OF_MIGRATING_COURSE, courseMessageMigrationJson);
    }
  }
  
  public static void clearMigrationInProgressForCourse(Id courseId)
  {
    try
    {
      //a failure to clear the flag is only logged
      CourseRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndCourseId(COURSE_ID_OF_MIGRATING_COURSE, courseId);
    }
    catch (Exception e)
    {
      MigrationLogHelper.logError("Failed to clear migration flag for " + courseId.getExternalString(), e);
    }
  }
  
  
  /**
   * The set is newly built on each call, so callers may change it freely.
   */
  public static Set<Id> getIdsOfCoursesCurrentlyBeingMigrated()
  {
    return loadIdsOfCoursesCurrentlyBeingMigrated();
  }
  
  
  private static Set<Id> loadIdsOfCoursesCurrentlyBeingMigrated()
  {
    try
    {
      Set<Id> values = new HashSet<>();
      List<CourseRegistryEntry> registryEntries = CourseRegistryEntryDbLoader.Default.getInstance().loadByKey(COURSE_ID_OF_MIGRATING_COURSE);
      if (CollectionUtils.notEmpty(registryEntries))
      {
        for (CourseRegistryEntry entry : registryEntries)
        {
          if (internalIsMigrationInProgress(entry))
          {
            values.add(entry.getCourseId());
          }
        }
      }
      return values;
    }
    catch (PersistenceException e)
    {
      // Wraps the checked failure so the public lookups need no throws clause.
      throw new NestedRuntimeException(e);
    }
  }
  
  @VisibleForTesting
  static boolean internalIsMigrationInProgress(CourseRegistryEntry entry)
  {
    String regValue = entry.getValue();
    // A missing or blank value counts as not migrating.
    if (StringUtil.isEmpty(regValue))
    {
      return false;
    }
    
    regValue = regValue.trim();
    // A value that is exactly "true" or "false" after trimming is read as a boolean instead of
    // JSON.
    if (StringUtil.isEqual(Boolean.TRUE.toString(),regValue) || StringUtil.isEqual(Boolean.FALSE.toString(),regValue))
    {
      //the registry value may be a plain boolean instead of json
      return Boolean.parseBoolean(regValue);
    }
    else
    {
      try
      {
        // Parses the untrimmed original value, so the stored flag decides. A record written with
        // false counts as not migrating.
        CourseMessageMigrationJson courseMessageMigrationJson = CourseMessageMigrationJson.fromJson(entry.getValue());
        return courseMessageMigrationJson.isMigrationInProgress();
      }
      catch (IOException e)
      {
        MigrationLogHelper.logError("Failed to determine whether the course " +  entry.getCourseId().toExternalString()  + " is having its course messages migrated.  Registry Value was " + entry.getValue());
        // Unparseable values are logged and treated as not migrating, so one bad entry does not
        // stop the scan of the others.
        return false;
      }
    }
  }
  
  
  
}
