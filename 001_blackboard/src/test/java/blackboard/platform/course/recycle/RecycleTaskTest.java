/*
 * Inserts a course with a three-level assessment tree and puts a file in the course's assessment
 * folder. It then runs the recycle task for the assessment component directly. Afterwards the task
 * must report success and COMPLETE, and no assessment rows may remain for the course. The file
 * must also have moved out of the deleted folder into the recycle directory.
 */
package blackboard.platform.course.recycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.sql.ResultSet;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recycling the assessments of a course (the queued RecycleTask) removes its assessment trees and moves
 * its assessment files to the recycle bin.
 */
class RecycleTaskTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Each argument must be an Id or a String and is bound in order from parameter 1; any other type
   * fails the cast. The generated key is always returned as a course Id, including for the
   * assessment rows, which are only bound back as parent Ids.
   */
  private static Id insert(String sql, Object... args) throws Exception
  {
    try (JdbcQueryHelper h = new JdbcQueryHelper(sql, true))
    {
      for (int i = 0; i < args.length; i++)
      {
        if (args[i] instanceof Id)
          h.setId(i + 1, (Id) args[i]);
        else
          h.setString(i + 1, (String) args[i]);
      }
      h.executeUpdate();
      return h.getGeneratedKey(Course.DATA_TYPE);
    }
  }

  @Test
  void assessmentsAreRecycledByTheQueuedTask() throws Exception
  {
    String batch = "RCY-" + System.nanoTime();
    Id courseId = insert("INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')",
                           batch, batch, "Recycled " + batch);
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    Id test = insert("INSERT INTO qti_asi_data (crsmain_pk1, title) VALUES (?, 'Test')", course.getId());
    Id section = insert("INSERT INTO qti_asi_data (crsmain_pk1, parent_pk1, title) VALUES (?, ?, 'Section')", course.getId(), test);
    // The question's parent is the section and the section's parent is the test, so the count
    // below also covers the nested rows.
    insert("INSERT INTO qti_asi_data (crsmain_pk1, parent_pk1, title) VALUES (?, ?, 'Question')", course.getId(), section);

    CourseFileManager files = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    File assessmentDir = new File(files.getRootDirectory(course), "assessment");
    assessmentDir.mkdirs();
    Files.writeString(new File(assessmentDir, "image.png").toPath(), "x");

    // The recycle path is worked out from the assessment folder before the task runs; afterwards
    // that folder is expected to be gone.
    File recycled = new File(FileSystemServiceFactory.getInstance().getRecycleDirectory(assessmentDir), "image.png");

    // The task runs here rather than through the shared queue, which other processes also serve.
    QueueTask task = new QueueTask();
    task.setType(RecycleTask.TYPE_CODE);
    // The JSON names the course by its external Id and by its course id, and limits the recycle to
    // the ASSESSMENT component.
    task.setArguments("{\"id\":\"" + course.getId().toExternalString() + "\",\"components\":[\"ASSESSMENT\"],"
                      + "\"course_id_key\":\"" + batch + "\"}");
    RecycleTask operation = new RecycleTask();
    // The task is initialised from the queue entry before execute is called.
    operation.init(task);
    assertEquals("course!recycle.success", operation.execute());
    assertEquals(QueueTask.Status.COMPLETE, operation.getStatus());
    try (JdbcQueryHelper h = new JdbcQueryHelper("SELECT count(*) FROM qti_asi_data WHERE crsmain_pk1 = ?"))
    {
      h.setId(1, course.getId());
      ResultSet rs = h.executeQuery();
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
    assertFalse(assessmentDir.exists());
    assertTrue(recycled.isFile(), recycled.toString());
  }
}
