/*
 * Two tests. The first binds Ids into a statement with Bb5Util.setId and reads them back with
 * unmarshallId, both by column name and by index, using a SELECT that only echoes its parameters
 * so no table is touched. The second builds Message objects in memory and checks buildMessageTree
 * and systemRoleToChar without using the database. The message helper makes a Message with a given
 * key and, optionally, a parent key.
 */
package blackboard.persist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The legacy helpers: ids bound to and read back from the database, the reply tree of discussion
 * messages, and the one-letter codes of system roles.
 */
class Bb5UtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void idsRoundTripThroughTheDatabase() throws Exception
  {
    // The container is passed to unmarshallId when it rebuilds Ids from result columns.
    Container container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();
    Id id = Id.generateId( User.DATA_TYPE, 4711 );
    assertEquals( "4711", Bb5Util.getIdValue( id ) );
    // getIdValue gives the key as a string, for example "4711", and gives null for the unset Id.
    assertNull( Bb5Util.getIdValue( Id.UNSET_ID ) );

    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    // The connection is taken from the manager and handed back in the finally block, so it is
    // returned even when an assertion fails.
    Connection con = cm.getConnection();
    // The casts make both parameters come back as BIGINT columns named pk1 and none_pk1.
    try ( PreparedStatement stmt = con.prepareStatement( "SELECT CAST(? AS BIGINT) AS pk1, CAST(? AS BIGINT) AS none_pk1" ) )
    {
      Bb5Util.setId( stmt, 1, id );
      // The unset Id is bound here, and it must read back as null.
      Bb5Util.setId( stmt, 2, Id.UNSET_ID );
      try ( ResultSet rst = stmt.executeQuery() )
      {
        rst.next();
        assertEquals( id, Bb5Util.unmarshallId( rst, "pk1", User.DATA_TYPE, container ) );
        // Index 1 is the pk1 column, so reading by position gives the same Id as reading by name.
        assertEquals( id, Bb5Util.unmarshallId( rst, 1, User.DATA_TYPE, container ) );
        assertNull( Bb5Util.unmarshallId( rst, "none_pk1", User.DATA_TYPE, container ) );
      }
    }
    finally
    {
      cm.releaseConnection( con );
    }
  }

  @Test
  void messageTreeAndRoleCodes() throws Exception
  {
    Message root = message( 1, null );
    Message reply = message( 2, 1 );
    Message replyToReply = message( 3, 2 );
    Message orphan = message( 4, 99 );
    // The input is shuffled, with a reply to a reply first, so the tree cannot depend on parents
    // coming before their replies.
    List<Message> roots = Bb5Util.buildMessageTree( List.of( replyToReply, root, orphan, reply ) );
    // The orphan, whose parent 99 is not in the list, is not returned as a root; only message 1
    // is.
    assertEquals( 1, roots.size() );
    assertSame( root, roots.get( 0 ) );
    assertSame( reply, root.getResponses().get( 0 ) );
    assertSame( replyToReply, reply.getResponses().get( 0 ) );

    // System roles map to one-letter codes: 'z' for the system admin and 'n' for an ordinary user.
    assertEquals( 'z', Bb5Util.systemRoleToChar( User.SystemRole.SYSTEM_ADMIN ) );
    assertEquals( 'n', Bb5Util.systemRoleToChar( User.SystemRole.USER ) );
  }

  private static Message message( int pk1, Integer parentPk1 ) throws Exception
  {
    Message m = new Message();
    m.setId( Id.generateId( Message.DATA_TYPE, pk1 ) );
    // A null parent leaves the message without a parent, which makes it a root of the tree.
    if ( parentPk1 != null )
    {
      m.setParentId( Id.generateId( Message.DATA_TYPE, parentPk1 ) );
    }
    return m;
  }
}
