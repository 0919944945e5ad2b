package blackboard.data.message.migration;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Queued operation that migrates the flat file course messages of the given courses to the relational store.
 * While it runs, the system registry flag of {@link AdminInitiatedCourseMessageMigrationStatus} is set.
 * The course ids still to migrate are kept in the task arguments and updated after each course.
 */
public class CourseMessageMigrationQueuedOperation extends BaseQueuedOperation
{
  
  private static final String TITLE_RESOURCE_KEY = "message.courseMessageMigrationQueuedOperation";
  private static final String TYPE_CODE = "courseMessageMigrationQueuedOperation";
  private static final String PROP_COURSE_IDS_TO_MIGRATE = "PROP_COURSE_IDS_TO_MIGRATE";
  
  /**
   * Ids are joined with commas, so an id containing a comma would be split into two on reading.
   * The initiator comes from the current context, so this must be called with a user context.
   */
  public static QueueTask createConvertTask(Set<String> courseIdsToMigrate)
  {
    String courseIdsToMigrateAsString = String.join(",", courseIdsToMigrate); //convert to a string that can be stored OK
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    task.setTitle(getTaskTitle());
    Properties props = new Properties();
    props.setProperty(PROP_COURSE_IDS_TO_MIGRATE, courseIdsToMigrateAsString);
    task.setArguments(props);
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    return task;
  }
  
  @Override
  public String execute()
  {
    try
    {
      // Set before any work so readers see the flag for the whole run; the finally block always
      // clears it, on success or failure.
      AdminInitiatedCourseMessageMigrationStatus.setMigrationStarted();
      
      internalExecute(_task);
      _status = QueueTask.Status.COMPLETE;
    }
    catch(Throwable e)
    {
      // Rethrows ThreadDeath instead of swallowing it; any other failure marks the task
      // COMPLETE_ERRORS and leaves the unmigrated ids in the persisted arguments.
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("Failed to migrate", e);
      _status = QueueTask.Status.COMPLETE_ERRORS;
      return "";
    }
    finally
    {
      AdminInitiatedCourseMessageMigrationStatus.setMigrationEnded();
    }
    
    return "";
  }
  
  private void internalExecute(QueueTask task) throws PersistenceException, ValidationException
  {
    Properties props = task.getArgumentsAsProperties();
    Set<String> courseIdsToMigrate = getCoursesToMigrate(props);
    
    // Removal happens on the copy because removing from the set being iterated would throw
    // ConcurrentModificationException.
    Set<String> remainingCourseIdsToMigrate = new HashSet<>(courseIdsToMigrate); //copy the strings into a new set we can remove from
    for (String courseId : courseIdsToMigrate)
    {
      // After trimming, an id such as " 12" no longer matches the untrimmed entry in the remaining
      // set, so the remove that follows leaves it there.
      courseId = courseId.trim();  //In case the ids have a space after the comma
      
      new FlatFileToRelationalCourseMessageMigrator().migrate(courseId);
      
      updateRemainingCoursesToMigrate(task, props, remainingCourseIdsToMigrate, courseId);
    }
  }
  
  /**
   * Persists after every course so a restart resumes with only the courses not yet done. For
   * example, "a,b,c" becomes "b,c" after "a" is migrated.
   */
  @VisibleForTesting
  static void updateRemainingCoursesToMigrate(QueueTask task, Properties props, Set<String> remainingCourseIdsToMigrate, String courseId) throws ValidationException, PersistenceException
  {
    //Persist the remaining course ids each time a course is migrated so the task arguments hold only what is left
    remainingCourseIdsToMigrate.remove(courseId);
    props.setProperty(PROP_COURSE_IDS_TO_MIGRATE, String.join(",", remainingCourseIdsToMigrate));
    task.setArguments(props);
    QueueTaskDbPersister.Default.getInstance().persist(task);
  }
  
  @VisibleForTesting
  static Set<String> getCoursesToMigrate(Properties props)
  {
    Set<String> courseIdsToMigrate = null;
    String coursesToMigrateAsString = props.getProperty(PROP_COURSE_IDS_TO_MIGRATE);
    if (StringUtil.notEmpty(coursesToMigrateAsString))
    {
      // A HashSet drops duplicate ids, and migration order is not the order given.
      courseIdsToMigrate = new HashSet<>(Arrays.asList(coursesToMigrateAsString.split(",")));
    }
    else
    {
      //no course ids given, nothing to migrate
      courseIdsToMigrate = Collections.emptySet();
    }
    return courseIdsToMigrate;
  }
  
  
  /**
   * If the task was still running when the server stopped, it is put back to waiting so it runs again
   * with the course ids that remained; otherwise the default recovery is used.
   * @param internalTask task used for startup recovery
   */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    // A RUNNING task at startup was interrupted; setting it back to waiting reruns it with the ids
    // that remained in its arguments.
    if (internalTask.getQueueTask().getStatus() == QueueTask.Status.RUNNING)
    {
      changeStatusToWaiting(internalTask);
    }
    else
    {
      super.recoverDuringStartup(internalTask);
    }
  
  }
  
  /**
   * @return the type code for this item
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }
  
  /**
   * @return the display name for this task
   */
  @Override
  public String getDisplayName()
  {
    return getTaskTitle();
  }
  
  private static String getTaskTitle()
  {
    return BundleManagerFactory.getInstance().getBundle("messaging").getString(TITLE_RESOURCE_KEY);
  }
  
}
