package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Writes msg_main. Read states (user_msg_state), tags (msg_tag) and attachments (msg_attach) refer
 * to their post with foreign keys that delete on cascade.
 */
public class MessageDbPersisterImpl extends NewBaseDbPersister<Message> implements MessageDbPersister
{
  /** Inserts with an INSERT statement; the key comes from the table's sequence. */
  public MessageDbPersisterImpl()
  {
    super( false );
  }

  /** The posts of a course's discussion boards (course and group conferences). */
  private static final String COURSE_MESSAGES = "select m.pk1 from msg_main m"
                                                + " inner join forum_main f on f.pk1 = m.forummain_pk1"
                                                + " inner join conference_main c on c.pk1 = f.confmain_pk1"
                                                + " where c.crsmain_pk1 = ?";

  @Override
  public void persist( Message message ) throws ValidationException, PersistenceException
  {
    // Runs first so that getId() below returns the key of the inserted row.
    doPersist( MessageDbMap.MAP, message, null );
    // Only a thread start with no valid thread id gets the extra update; replies and thread starts
    // that already have one skip it.
    if ( message.isThread() && !Id.isValid( message.getThreadId() ) )
    {
      // A thread start is the thread: its thread id is its own id, known once it is inserted.
      message.setThreadId( message.getId() );
      // A separate statement, because the key did not exist yet when the INSERT was built.
      new JdbcQueryHelper( "update msg_main set thread_pk1 = ? where pk1 = ?" ).setId( 1, message.getId() )
          .setId( 2, message.getId() ).executeUpdate();
    }
    // Only the parent id is set here; the attachment row itself is not written, so it must be
    // persisted after this call.
    if ( null != message.getAttachment() )
    {
      message.getAttachment().setParentMsgId( message.getId() );
    }
  }

  @Override
  public void saveMessageLifeCycleAndThreadLock( Message message ) throws ValidationException, PersistenceException
  {
    // Writes just lifecycle, thread_locked and dtmodified, leaving every other column of the row
    // as stored.
    new JdbcQueryHelper( "update msg_main set lifecycle = ?, thread_locked = ?, dtmodified = current_timestamp"
                         + " where pk1 = ?" ).setString( 1, message.getLifecycle().toFieldName() )
        .setYesNo( 2, message.getIsThreadLocked() ).setId( 3, message.getId() ).executeUpdate();
    // Cleared even though only these two fields were written.
    message.setIsDirty( false );
  }

  @Override
  public void saveMessageHitCount( Message message ) throws PersistenceException
  {
    // Writes only hit_count and leaves dtmodified alone, so a count change does not alter the
    // modified date.
    new JdbcQueryHelper( "update msg_main set hit_count = ? where pk1 = ?" ).setInt( 1, message.getHitCount() )
        .setId( 2, message.getId() ).executeUpdate();
  }

  @Override
  public void changeAuthorOfDeAnonymizableThreads( User user, Id courseId ) throws PersistenceException
  {
    // Placeholder 1 is the new author, placeholder 2 the course id inside COURSE_MESSAGES. Only
    // posts flagged deanonymize_ind = 'Y' in that course change.
    new JdbcQueryHelper( "update msg_main set users_pk1 = ? where deanonymize_ind = 'Y' and pk1 in ("
                         + COURSE_MESSAGES + ")" ).setId( 1, user.getId() ).setId( 2, courseId ).executeUpdate();
  }

  @Override
  public void clearDeAnonymizedThreadsFlag( Id courseId ) throws PersistenceException
  {
    // The single placeholder is the course id of COURSE_MESSAGES; posts of other courses keep
    // their flag.
    new JdbcQueryHelper( "update msg_main set deanonymize_ind = 'N' where deanonymize_ind = 'Y' and pk1 in ("
                         + COURSE_MESSAGES + ")" ).setId( 1, courseId ).executeUpdate();
  }

  @Override
  public void deleteById( Id id, Id courseId ) throws KeyNotFoundException, PersistenceException
  {
    // The course is not needed to find the rows: the post and every reply below it go.
    int rows = new JdbcQueryHelper( "delete from msg_main where pk1 in (with recursive tree(pk1) as"
                                    + " (select pk1 from msg_main where pk1 = ?"
                                    + " union all select m.pk1 from msg_main m inner join tree t on m.msgmain_pk1 = t.pk1)"
                                    + " select pk1 from tree)" ).setId( 1, id ).executeUpdate();
    // The recursive query follows msgmain_pk1 down the replies. Post 10 with reply 11 and reply 12
    // under 11 deletes three rows. Zero rows means no post has this id.
    if ( rows == 0 )
    {
      throw new KeyNotFoundException( "No discussion post " + id.toExternalString() );
    }
  }
}
