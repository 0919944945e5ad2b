/*
 * Writes MessageAttachment rows through MessageAttachmentDbMap. persist hands the whole map to the
 * base class, and deleteById builds a delete filtered on the mapped key.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

/**
 * Inserts, updates and deletes rows of msg_attach.
 */
public class MessageAttachmentDbPersisterImpl extends NewBaseDbPersister<MessageAttachment> implements
    MessageAttachmentDbPersister
{
  /** Inserts with an INSERT statement; the key comes from the table's sequence. */
  public MessageAttachmentDbPersisterImpl()
  {
    super( false );
  }

  @Override
  public void persist( MessageAttachment attachment ) throws ValidationException, PersistenceException
  {
    doPersist( MessageAttachmentDbMap.MAP, attachment, null );
  }

  @Override
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    // The where clause names the map's "id" property, which the map resolves to the pk1 column.
    // Rows of a deleted post are also removed by the msg_attach foreign key cascade, without this
    // method.
    SimpleDeleteQuery query = new SimpleDeleteQuery( MessageAttachmentDbMap.MAP );
    query.addWhere( "id", id );
    runQuery( query, null );
  }
}
