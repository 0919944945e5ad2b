/*
 * The test creates a course with JDBC, enrolls the administrator user in it with role P, and
 * points the current context at that course. It stores a content item and then drives an empty
 * BaseContentHandlerProvider subclass through loadOrInitContent, loadContentObject and
 * updateContent. The update uses a request owner whose only non-null answer is the forum action,
 * so updateContent attaches a forum. That forum is checked through the link stored for the item.
 */
package blackboard.platform.rest.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.data.content.Content;
import blackboard.data.content.ForumAttacherAction;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.goal.GoalAlignmentData;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentHandlerException.ExceptionType;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseContentHandlerProviderTest
{
  /** The base declares no abstract members, so the smallest provider is an empty subclass. */
  private static class MinimalProvider extends BaseContentHandlerProvider
  {
  }

  /** A request that changes nothing besides the content itself. */
  private static class NoChanges implements ContentDetailOwner
  {
    /**
     * Each getter returns null, so a subclass overrides only what its request changes, as
     * AttachForum does.
     */
    public List<? extends GoalAlignmentData> getAlignedGoals() { return null; }
    public FileAttachmentsTORest getFileAttachments() { return null; }
    public ForumAttacherAction getForumAttacherAction() { return null; }
    public Boolean getIsGroupContent() { return null; }
    public Boolean getContentAvailable() { return null; }
    public List<Id> getAssignedGroupIds() { return null; }
  }

  /** A request that attaches a forum to the content. */
  private static class AttachForum extends NoChanges
  {
    /**
     * ADD is the only non-null value, which makes the update attach a forum.
     */
    public ForumAttacherAction getForumAttacherAction() { return ForumAttacherAction.ADD; }
  }

  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void loadsStoredContentInitsNewOnesAndAttachesAForumOnUpdate() throws Exception
  {
    // The nanosecond suffix makes the course id unique per run; it is used as course id, batch uid
    // and name.
    String courseId = "RESTBASE-" + System.nanoTime();
    Id course;
    // The helper is built with true and then reads the inserted row's generated key as a Course
    // id.
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, courseId ).executeUpdate();
      course = h.getGeneratedKey( Course.DATA_TYPE );
    }
    // The cross join is filtered to one course and the administrator user, so it inserts a single
    // enrollment row.
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_users (crsmain_pk1, users_pk1, role) SELECT c.pk1, u.pk1, 'P' FROM course_main c, users u"
        + " WHERE c.course_id = ? AND u.user_id = 'administrator'" ) )
    {
      h.setString( 1, courseId ).executeUpdate();
    }
    // The context keeps its virtual host and user but switches to the new course; the cast is
    // needed because setContext is called on ContextManagerServerImpl.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    ( (ContextManagerServerImpl) ContextManagerFactory.getInstance() )
        .setContext( ctx.getVirtualHost().getId(), course, ctx.getUserId(), Id.UNSET_ID, Id.UNSET_ID );

    Content item = new Content();
    item.setCourseId( course );
    item.setTitle( "Week 1" );
    item.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    // Persisting assigns the item id used by the loads and by the forum link lookup.
    ContentDbPersister.Default.getInstance().persist( item );

    BaseContentHandlerProvider provider = new MinimalProvider();

    Content loaded = provider.loadOrInitContent( item.getId() );
    assertEquals( "Week 1", loaded.getTitle() );
    assertEquals( course, loaded.getCourseId() );
    // An unset id gives a new, unsaved content object, whose id is therefore not valid.
    assertFalse( Id.isValid( provider.loadOrInitContent( Id.UNSET_ID ).getId() ) );

    // This id is built from an external-form string so that it refers to a content row the test
    // never created.
    Id missing = Id.generateId( Content.DATA_TYPE, "_999999999_1" );
    ContentHandlerException notFound = assertThrows( ContentHandlerException.class,
                                                      () -> provider.loadContentObject( missing ) );
    // A missing row is reported as a ContentHandlerException of type PersistenceError.
    assertEquals( ExceptionType.PersistenceError, notFound.getExceptionType() );

    // The update attaches a forum of the course's discussion board, named after the item.
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO conference_main (crsmain_pk1, name) VALUES (?, 'board')" ) )
    {
      h.setId( 1, course ).executeUpdate();
    }
    // The title is changed before the update so that the forum title shows the value that was
    // passed in.
    loaded.setTitle( "Week 1 revised" );
    provider.updateContent( loaded, null, new AttachForum() );
    // The forum is found through the link that the update stored for the item with the CONTENT
    // referrer type.
    Link link = LinkDbLoader.Default.getInstance().loadForumLinkByReferrerIdAndType( item.getId(), Link.ReferrerType.CONTENT );
    assertEquals( "Week 1 revised", ForumDbLoader.Default.getInstance().loadById( link.getReferredToId() ).getTitle() );
  }
}
