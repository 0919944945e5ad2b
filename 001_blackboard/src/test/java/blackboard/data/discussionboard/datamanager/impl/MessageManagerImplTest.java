/*
 * Tests the discussion message manager and loaders against one forum created once in @BeforeAll,
 * all under the user of the current platform context. One test saves a post, tags it and records
 * views. Another deletes a post whose private folder holds a file. A third builds a thread three
 * levels deep and checks it through the loaders, search and read state. Messages from all tests
 * accumulate in the same forum, so assertions pick theirs out by subject, search text or id.
 */
package blackboard.data.discussionboard.datamanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageStatus;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.MessageManagerEx;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.PkId;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.impl.MessageTagDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageManagerImplTest
{
  /**
   * The forum every test posts into; it is set once in start().
   */
  private static Id _forumId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // The conference belongs to course pk 1, the same course whose private documents are used
    // below.
    JdbcQueryHelper conf = new JdbcQueryHelper( "insert into conference_main (crsmain_pk1, name) values (1, 'board')",
                                                true );
    conf.executeUpdate();
    Id confId = conf.getGeneratedKey( Conference.DATA_TYPE );
    JdbcQueryHelper forum = new JdbcQueryHelper( "insert into forum_main (confmain_pk1, name) values (?, 'forum')",
                                                 true );
    forum.setId( 1, confId );
    forum.executeUpdate();
    _forumId = forum.getGeneratedKey( Forum.DATA_TYPE );
  }

  @Test
  void postTagAndReadAThread() throws Exception
  {
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    Message msg = new Message();
    msg.setForumId( _forumId );
    msg.setUserId( userId );
    msg.setSubject( "Week 1" );
    msg.setBody( new FormattedText( "<p>Hello</p>", FormattedText.Type.HTML ) );
    // Saving assigns the message id; a top-level post with no thread id set is expected to become
    // its own thread.
    MessageManagerFactory.getInstance().save( msg );

    assertEquals( msg.getId(), msg.getThreadId() );
    assertEquals( Message.MessageLifecycle.PUBLISHED, msg.getStartingLifecycle() );
    // Reads the subject back straight from msg_main to confirm the save reached the table.
    assertEquals( "Week 1", column( "subject", msg.getId() ) );

    MessageManagerEx mgr = MessageManagerExFactory.getInstance();
    // Tags one message; the tag values loaded back must be exactly ["intro"].
    mgr.addTagToMessages( Collections.singletonList( msg.getId() ), "intro" );
    assertEquals( Collections.singletonList( "intro" ), new MessageTagDAO().loadTagsByMessageId( msg.getId() )
        .stream().map( t -> t.getValue() ).collect( Collectors.toList() ) );

    // Two views by the same user should give a read count of 2 in the user's message state and a
    // hit_count of 2 on the message row.
    mgr.recordMessageView( msg, userId );
    mgr.recordMessageView( msg, userId );
    UserMsgState state = UserMsgStateDbLoader.Default.getInstance().loadByMsgMainIdAndUserId( msg.getId(), userId );
    assertTrue( state.getReadState() );
    assertEquals( 2, state.getMsgReadCount() );
    // column() returns text, so the count is compared with "2".
    assertEquals( "2", column( "hit_count", msg.getId() ) );
  }

  @Test
  void removingAPostRemovesItsFiles() throws Exception
  {
    Message msg = new Message();
    msg.setForumId( _forumId );
    msg.setUserId( ContextManagerFactory.getInstance().getContext().getUserId() );
    msg.setSubject( "With a file" );
    msg.setBody( new FormattedText( "<p>See the file</p>", FormattedText.Type.HTML ) );
    MessageManagerFactory.getInstance().save( msg );
    // The files are kept under course pk 1, the course of the forum's conference.
    Course course = CourseDbLoader.Default.getInstance().loadById( Id.generateId( Course.DATA_TYPE, 1 ) );
    // The message's private folder is "db/" plus its external id, and removing the message is
    // expected to delete this folder.
    String folder = "db/" + msg.getId().getExternalString();
    PrivateDocumentManager docs = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // Replace overwrites any file of the same name, so the call does not fail if a file is already
    // there.
    docs.createFile( course, folder, "notes.txt", new ByteArrayInputStream( "notes".getBytes() ),
                     IDocumentManager.DuplicateFileHandling.Replace, null );

    MessageManagerFactory.getInstance().removeMessageById( msg.getId() );
    assertFalse( docs.resourceExists( course, folder ) );
  }

  @Test
  void repliesTreeSearchAndReadState() throws Exception
  {
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // Each reply is posted under the previous message, giving a chain of three that all share the
    // first post's thread.
    Message thread = post( null, "Fruit", "<p>apples</p>" );
    Message reply = post( thread, "Re: Fruit", "<p>pears</p>" );
    Message replyToReply = post( reply, "Re: Re: Fruit", "<p>plums</p>" );
    // An empty subject makes the save throw a ValidationException.
    assertThrows( ValidationException.class, () -> post( null, "", "<p>no subject</p>" ) );

    MessageDbLoader loader = MessageDbLoader.Default.getInstance();
    // The top thread of the deepest reply must be the first post.
    assertEquals( thread.getId(), loader.loadTopThreadById( replyToReply.getId() ).getId() );
    // The connection is closed when the block ends, after the forum's tree has been read through
    // it.
    try ( Connection con = BbDatabase.getDefaultInstance().getConnectionManager().getConnection() )
    {
      List<Message> tree = new ArrayList<>();
      loader.loadMessageTreeByForumId( _forumId, con ).forEach( tree::add );
      // Only the three posts of this thread have subjects ending in "Fruit"; posts from other
      // tests in the forum are left out of the count.
      assertEquals( 3, tree.stream().filter( m -> m.getSubject().endsWith( "Fruit" ) ).count() );
    }
    // Every message loaded with status must have its user and its status topic filled in.
    assertTrue( loader.loadMessagesByForumIdWithStatus( _forumId, userId, false, false, true, false ).stream()
        .allMatch( m -> m.getUser() != null && m.getMessageStatus().getTopic() != null ) );
    List<Message> found = loader.collectMessagesBySearch( userId, "pears", null, null, "FORUM", _forumId );
    // "pears" appears only in the reply's body, so the search must return just the reply.
    assertEquals( Collections.singletonList( reply.getId() ), found.stream().map( Message::getId ).collect( Collectors.toList() ) );

    // Marks the reply as read through the persister; loadWithStatus must then report it as read.
    UserMsgStateDbPersister.Default.getInstance().updateReadStatusByMsgId( true, reply.getId(), userId );
    MessageStatus status = MessageManagerFactory.getInstance().loadWithStatus( reply.getId(), userId ).getMessageStatus();
    assertTrue( status.getIsRead() );
    // The reply's ancestor is the thread's first post, compared by its numeric pk1 taken from the
    // PkId.
    assertEquals( ( (PkId) thread.getId() ).getPk1(), status.getAncestorPK() );
  }

  /**
   * With a parent, the new post takes the parent's id and thread id so it joins that thread; with
   * a null parent it starts a new thread.
   */
  private static Message post( Message parent, String subject, String body ) throws Exception
  {
    Message msg = new Message();
    msg.setForumId( _forumId );
    if ( parent != null )
    {
      msg.setParentId( parent.getId() );
      msg.setThreadId( parent.getThreadId() );
    }
    msg.setUserId( ContextManagerFactory.getInstance().getContext().getUserId() );
    msg.setSubject( subject );
    msg.setBody( new FormattedText( body, FormattedText.Type.HTML ) );
    MessageManagerFactory.getInstance().save( msg );
    return msg;
  }

  /**
   * Reads one column of the message's msg_main row and returns it as text.
   */
  private static String column( String column, Id msgId )
  {
    JdbcQueryHelper helper = new JdbcQueryHelper( "select " + column + " from msg_main where pk1 = ?" );
    helper.setId( 1, msgId );
    return helper.getFirstString( null );
  }
}
