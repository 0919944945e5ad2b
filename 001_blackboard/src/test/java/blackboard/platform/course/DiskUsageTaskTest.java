package blackboard.platform.course;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The disk usage tasks store the size of the courses' files: the daily task of the task config
 * measures recently used courses, the full task the others.
 */
class DiskUsageTaskTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** A course changed the given number of days ago, with a legacy file of the given size. */
  private static Course courseWithFile(String prefix, int daysAgo, int bytes) throws Exception
  {
    String batch = prefix + System.nanoTime();
    Id id;
    // dtmodified is set daysAgo days back: 0 puts the course among recently used courses, 400
    // outside them. The interval syntax ties this to PostgreSQL.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, service_level, dtmodified) "
                                                 + "VALUES (?, ?, ?, 'F', now() - ? * interval '1 day')", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).setInt(4, daysAgo).executeUpdate();
      id = h.getGeneratedKey(Course.DATA_TYPE);
    }
    Course course = CourseDbLoader.Default.getInstance().loadById(id);
    CourseFileManager files = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    File dir = new File(files.getRootDirectory(course), "folder");
    dir.mkdirs();
    // A zero-filled file of exactly the given size, so the stored legacy-file size must equal it,
    // e.g. 1234.
    Files.write(new File(dir, "file.bin").toPath(), new byte[bytes]);
    return course;
  }

  /**
   * Runs the task as support does: the lock folder remembers each task's last run, and a task runs
   * once per period (the full task once) unless its thread belongs to "Support Task Override".
   */
  private static void runForced(Runnable task) throws InterruptedException
  {
    // The thread group's name is what lets the task run again despite the lock folder's record of
    // an earlier run; without it a second run of the suite measures nothing.
    Thread run = new Thread(new ThreadGroup("Support Task Override"), task);
    run.start();
    // join waits for the task, so the assertion reads the size it stored.
    run.join();
  }

  @Test
  void dailyTaskMeasuresActiveCourses() throws Exception
  {
    Course course = courseWithFile("DU-", 0, 1234);
    runForced(() -> TaskManagerServiceFactory.getInstance().runTaskSynchronously(DiskUsageTask.TASK_KEY));
    assertEquals(Long.valueOf(1234), CourseSizeManager.getInstance().loadByCourseId(course.getId()).getSizeLegacyFiles());
  }

  @Test
  void fullTaskMeasuresInactiveCourses() throws Exception
  {
    Course course = courseWithFile("FDU-", 400, 4321);
    // run as its timer runs it, without registering it (which would also start it on the timer)
    runForced(new FullDiskUsageTask()::run);
    assertEquals(Long.valueOf(4321), CourseSizeManager.getInstance().loadByCourseId(course.getId()).getSizeLegacyFiles());
  }
}
