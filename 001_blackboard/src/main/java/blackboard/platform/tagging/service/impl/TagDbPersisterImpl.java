package blackboard.platform.tagging.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

/**
 * Inserts or updates tags in the table tag.
 */
public class TagDbPersisterImpl extends NewBaseDbPersister<Tag> implements TagDbPersister
{
  /** Inserts with an INSERT statement; the key comes from the table's sequence. */
  public TagDbPersisterImpl()
  {
    super( false );
  }

  @Override
  public void persist( Tag tag ) throws ValidationException, PersistenceException
  {
    // Goes through the shared tag mapping; the persister gets its connection itself, none is
    // passed.
    doPersist( TagDbMap.MAP, tag, null );
  }
}
