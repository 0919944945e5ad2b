/*
 * Exercises CourseContentManager against courses made for each test. One test saves, reads and
 * removes a content item. The other saves an item, then asks for it as a user with no membership,
 * from the context of another course. Both tests enroll the context's current user in the new
 * course with role 'P' and move the shared context onto that course before saving. Each test
 * leaves the context changed; start runs once more after all tests have finished.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A content item of a course saved, read back and removed through the course content manager.
 */
class CourseContentManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @AfterAll
  static void restoreContext() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void saveLoadAndRemoveContent() throws Exception
  {
    String batch = "CC-" + System.nanoTime();
    Id courseId;
    // The insert's generated key is read back as the course Id.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    // content is saved by an instructor through the course of the context
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    // The user already in the context is reused as the course's member.
    Context ctx = cMgr.getContext();
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')")
        .setId(1, courseId).setId(2, ctx.getUserId()).executeUpdate();
    // Keeps the virtual host and user and sets the new course; UNSET_ID fills the two remaining
    // Ids.
    cMgr.setContext(ctx.getVirtualHost().getId(), courseId, ctx.getUserId(), Id.UNSET_ID, Id.UNSET_ID);

    Content content = new Content();
    content.setCourseId(courseId);
    content.setTitle("Week 1 reading");
    content.setBody(new FormattedText("<p>Chapter 1</p>", FormattedText.Type.HTML));
    content.setContentHandler(ContentHandlerInfo.Item.getHandle());
    content.setIsAvailable(true);

    CourseContentManager manager = CourseContentManagerFactory.getInstance();
    // saveContent returns the new item's Id, which every later call uses.
    Id id = manager.saveContent(content);
    Content loaded = manager.getContent(id);
    assertEquals("Week 1 reading", loaded.getTitle());
    // The handle read back by Id equals the one set before saving.
    assertEquals(ContentHandlerInfo.Item.getHandle(), manager.getContentHandler(id));

    manager.removeContent(id);
    // Once the item is removed, loading it by the same Id throws rather than returning null.
    assertThrows(KeyNotFoundException.class, () -> manager.getContent(id));
  }

  @Test
  void readContentOfAnotherCourseWithoutEnrollment() throws Exception
  {
    String batch = "CC-" + System.nanoTime();
    // Two courses with the same batch prefix, told apart by a trailing 0 and 1.
    Id[] courseIds = { GradebookTestData.course(batch + 0, null), GradebookTestData.course(batch + 1, null) };
    // A second user, who is never enrolled in either course.
    Id userId = GradebookTestData.user(batch, "Plain");
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    Context ctx = cMgr.getContext();
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')")
        .setId(1, courseIds[0]).setId(2, ctx.getUserId()).executeUpdate();
    // The item is saved while the context is in the first course.
    cMgr.setContext(ctx.getVirtualHost().getId(), courseIds[0], ctx.getUserId(), Id.UNSET_ID, Id.UNSET_ID);
    Content content = new Content();
    content.setCourseId(courseIds[0]);
    content.setTitle("Syllabus");
    content.setContentHandler(ContentHandlerInfo.Item.getHandle());
    content.setIsAvailable(true);
    CourseContentManager manager = CourseContentManagerFactory.getInstance();
    Id id = manager.saveContent(content);
    // Links the item to a menu entry of the first course.
    new JdbcQueryHelper("INSERT INTO course_toc (crsmain_pk1, course_contents_pk1) VALUES (?, ?)")
        .setId(1, courseIds[0]).setId(2, id).executeUpdate();

    // a user with no membership in the course asks from the context of another course
    cMgr.setContext(ctx.getVirtualHost().getId(), courseIds[1], userId, Id.UNSET_ID, Id.UNSET_ID);
    // Expected to end in BbSecurityException, not in the item being returned.
    assertThrows(BbSecurityException.class, () -> manager.getContentIfContextUserIsAllowedToSeeIt(id, courseIds[0], false));
  }
}
