/*
 * Runs against the platform started by PlatformTestSupport and inserts one course row by SQL,
 * which both tests share through _courseId. One test persists a blog entry with a comment and an
 * attached file, then reloads the entry and reaches both through it. The other test asks the blog
 * grade manager for a Grade Center column, checks the grading fields set on the blog and the
 * lookup back from its grade handle, then deletes the column and checks that the reloaded blog has
 * no grading.
 */
package blackboard.platform.blog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blog.impl.BlogEntryFileDAO;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A course blog with an entry, its comment and its attached file, and the blog's Grade Center
 * column kept by the blog grade manager.
 */
class BlogGradeManagerTest
{
  private static Id _courseId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // System.nanoTime gives each run its own batch uid and course name, so reruns against the same
    // database do not reuse these values.
    String batch = "BLOG-" + System.nanoTime();
    // The generated key is read back after executeUpdate and inside this try block, before the
    // helper is closed.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      _courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
  }

  /**
   * Persists an available course blog in the shared course and returns it. The callers rely on
   * persist having filled in its id.
   */
  private static Blog newBlog(String title)
  {
    Blog blog = new Blog();
    blog.setCourseId(_courseId);
    blog.setTitle(title);
    blog.setType(Blog.BlogType.COURSE);
    blog.setIsAvailable(true);
    new SimpleDAO<>(Blog.class).persist(blog);
    return blog;
  }

  @Test
  void entriesCarryTheirCommentsAndFiles() throws Exception
  {
    Blog blog = newBlog("Field notes");
    BlogEntry entry = new BlogEntry();
    entry.setBlogId(blog.getId());
    entry.setTitle("Day 1");
    entry.setDescription(new FormattedText("<p>Rain</p>", FormattedText.Type.HTML));
    entry.setStatus(BlogEntry.BlogEntryStatus.POSTED);
    new SimpleDAO<>(BlogEntry.class).persist(entry);

    BlogEntryComment comment = new BlogEntryComment();
    comment.setBlogEntryId(entry.getId());
    comment.setComment(new FormattedText("Nice", FormattedText.Type.PLAIN_TEXT));
    new SimpleDAO<>(BlogEntryComment.class).persist(comment);
    BlogEntryFile file = new BlogEntryFile();
    file.setBlogEntryId(entry.getId());
    file.setFileName("photo.jpg");
    file.setLinkName("Photo");
    BlogEntryFileDAO.get().persist(file);

    // Reloading by id, rather than reusing entry, checks that the comment and the file are reached
    // from the stored entry.
    BlogEntry loaded = new SimpleDAO<>(BlogEntry.class).loadById(entry.getId());
    assertEquals(BlogEntry.BlogEntryStatus.POSTED, loaded.getStatus());
    // Comments are read as of the current time, and the single comment persisted above is expected
    // at index 0.
    assertEquals("Nice", loaded.getComments(Calendar.getInstance()).getComments().get(0).getComment().getText());
    assertEquals("photo.jpg", loaded.getAttachments().get(0).getFileName());
  }

  @Test
  void gradeColumnFollowsTheBlog() throws Exception
  {
    Blog blog = newBlog("Reflections");
    BlogGradeManager manager = BlogGradeManagerFactory.getInstance();
    // Returns the id of the new column and also sets the grading fields on the blog object passed
    // in, which the asserts read without reloading.
    Id columnId = manager.saveBlogGradeInformation(null, blog, new BigDecimal("10"));

    assertTrue(blog.isGradingAllowed());
    // compareTo is used because BigDecimal.equals also compares scale, so 10 and 10.00 would not
    // be equal.
    assertEquals(0, new BigDecimal("10").compareTo(blog.getPointsPossibleBigDecimal()));
    assertTrue(blog.isGradeVisibleToStudent());
    // The blog's grade handle, together with the course id, leads back to the blog's own id.
    assertEquals(blog.getId(), manager.getBlogIdByGradeHandle(blog.getGradeHandle(), _courseId));

    // Deleting the column is expected to clear grading on the stored blog, so the blog is reloaded
    // rather than read from the object changed above.
    manager.deleteGradeCenterColumn(columnId, true);
    Blog reloaded = new SimpleDAO<>(Blog.class).loadById(blog.getId());
    assertFalse(reloaded.isGradingAllowed());
    assertNull(reloaded.getPointsPossibleBigDecimal());
  }
}
