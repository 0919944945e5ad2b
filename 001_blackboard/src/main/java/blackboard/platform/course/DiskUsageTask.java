/*
 * Measures disk usage for courses returned by an activity query and stores it per course. execute
 * takes course ids from getCourses and passes each to calculateDiskUsage. That method adds
 * together three sizes in a CourseSize record: legacy files found by a recursive file system walk,
 * course files in the content system home folder, and private documents. It saves the record and
 * may queue a soft-limit notification. Each of the three sizes has its own try block, so one
 * failing source leaves the others intact. A PersistenceException skips the rest of that course
 * only.
 */
package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.course.size.CourseSize;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.impl.NautilusQuotaNotifyModule;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UnitUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@BackendProcess
public class DiskUsageTask extends SingletonTimerTask
{
  public static final String TASK_KEY = "bb.disk_usage";
  protected static final String ACTIVE_DAYS = "active-days";
  private static final String LOCK_ID = "bb.disk.usage.task";

  protected Log _log = null;
  /**
   * Static, so every instance shares it, including subclasses, and each init overwrites it. It
   * defaults to 30 when no task has set it.
   */
  private static int _activeDays = 30;

  public DiskUsageTask()
  {
    this(LOCK_ID);
  }

  DiskUsageTask(String lockId)
  {
    super(lockId);
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _log = LogServiceFactory.getInstance().getDefaultLog();
    Properties props = td.getTaskProperties();
    // When the property is absent, the current shared value is kept, which may be one set by an
    // earlier init.
    if (props.containsKey(ACTIVE_DAYS))
    {
      try
      {
        _activeDays = Integer.parseInt((String)props.get(ACTIVE_DAYS));
      }
      catch (NumberFormatException e)
      {
        _log.logWarning("Invalid setting for " + ACTIVE_DAYS + "; using " + _activeDays + " instead");
      }
    }
  }

  protected static int getActiveDays()
  {
    return _activeDays;
  }

  @Override
  public void execute() throws Exception
  {
    // The sum is only logged. Courses whose lookup failed before a CourseSize was made add 0.
    long total = 0;
    for (String courseId : getCourses())
    {
      total += calculateDiskUsage(courseId);
    }
    _log.logDebug("DiskUsageTask: Total course disk usage: " + (total / 1024) + " kb");
  }

  protected List<String> getCourses() throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect("diskusage/course_activity/diskusage.course_active_within_N_days");
    query.setValue("num_of_days", getActiveDays());

    final List<String> activeCourses = new ArrayList<String>();

    // Collects the first column of each row as a course id, in the order the query returns them.
    query.setRowHandler(new SelectQuery.RowHandler()
    {
      @Override
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException
      {
        activeCourses.add(rst.getString(1));

        return null;
      }
    });
    query.run();
    return activeCourses;
  }

  private long calculateDiskUsage(String courseId)
  {
    CourseSize courseSize = null;
    try
    {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      Course course = CourseDbLoaderEx.Default.getInstance().loadByCourseIdIgnoreRowStatus(courseId);
      try
      {
        // A course with no stored size record gets a fresh one, so save below creates it instead
        // of updating it.
        courseSize = CourseSizeManager.getInstance().loadByCourseId(course.getId());
      }
      catch (KeyNotFoundException e)
      {
        courseSize = new CourseSize(course.getId());
      }
      try
      {
        CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);
        File courseDir = fMgr.getRootDirectory(courseId);
        courseSize.setSizeLegacyFiles(getDirectorySize(courseDir));
      }
      catch (FileSystemException e)
      {
        _log.logDebug("No course directory exists on file system", e);
      }
      // Stays -1 when the content system lookup fails, and sendNotification then reports the hard
      // limit as unlimited.
      long maxCourseSize = -1;
      try
      {
        DocumentManagerEx dMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        ResourceFolder rf = dMgr
            .loadFolder(ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course));
        courseSize.setSizeCourseFiles(rf.getFileSize());
        maxCourseSize = rf.getDirectoryQuota();
      }
      catch (Exception e)
      {
        _log.logDebug("Could not retrieve disk usage for the course " + courseId + " on CS", e);
      }

      try
      {
        PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        courseSize.setSizeProtectedFiles(pMgr.loadResource(course, "").getFileSize());
      }
      catch (KeyNotFoundException e)
      {
        _log.logDebug("Could not retrieve disk usage for the private documents of course " + courseId, e);
      }

      _log.logDebug(
          "DiskUsageTask: Course " + courseId + " disk usage " + (courseSize.getSizeTotal() / 1024) + " kb");

      // Saved before the notification, so a failing notification cannot lose the measured sizes.
      CourseSizeManager.getInstance().save(courseSize);
      sendNotification(courseSize, maxCourseSize);
    }
    catch (PersistenceException e)
    {
      _log.logError("Unable to update course disk usage for course " + courseId, e);
    }
    // null only when loading the course or its size record threw. A failure during save still
    // returns the measured total.
    return null == courseSize ? 0L : courseSize.getSizeTotal();
  }

  private void sendNotification(CourseSize courseSize, final long maxCourseSize)
  {
    // Only the course files size is checked against the soft limit, not the total. For example,
    // with a soft limit of 100 and course files of 150, a notification is queued even if legacy
    // files are zero.
    Long courseFilesSize = courseSize.getSizeCourseFiles();
    Course course = courseSize.getCourse();
    long softLimitSize = DiskUsageUtil.getSoftLimitSize(course);

    if (DiskUsageUtil.isDiskLimitSet(softLimitSize) && courseFilesSize != null && courseFilesSize > softLimitSize)
    {
      try
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
        String totalSizeStr = UnitUtil.toUnitbytes(courseFilesSize);
        // A quota of 0 or more is formatted as bytes. The -1 sentinel uses the bundle's unlimited
        // text.
        String hardLimitStr = maxCourseSize >= 0 ?
            UnitUtil.toUnitbytes(maxCourseSize) :
            bundle.getString("email.soft.limit.unlimited");
        NautilusQuotaNotifyModule.addNotification(course, totalSizeStr, hardLimitStr);
      }
      catch (Exception e)
      {
        _log.logError("Unable to add the soft limit notification for course: " + course.getCourseId(), e);
      }
    }
  }

  private long getDirectorySize(File dir)
  {
    long size = 0;

    // listFiles returns null when the path is not a readable directory, which yields a size of 0.
    File[] entries = dir.listFiles();
    if (null != entries)
    {
      for (File entry : entries)
      {
        if (entry.isDirectory())
        {
          // Recurses into subdirectories, so the result is the sum of all regular file lengths in
          // the whole tree.
          size += getDirectorySize(entry);
        }
        else if (entry.isFile())
        {
          size += entry.length();
        }
        else
        {
          _log.logWarning("DiskUsageTask: Unknown file type: " + entry);
        }
      }
    }

    return size;
  }
}
