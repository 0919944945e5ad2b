/*
 * Saves and deletes links through LinkDbMap.MAP; the overloads without a connection pass null.
 */
package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.sql.Connection;

/**
 * Stores links in the table of {@link LinkDbMap}.
 */
public class LinkDbPersisterImpl extends NewBaseDbPersister<Link> implements LinkDbPersister
{
  @Override
  public void persist(Link link) throws ValidationException, PersistenceException
  {
    persist(link, null);
  }

  @Override
  public void persist(Link link, Connection con) throws ValidationException, PersistenceException
  {
    // The choice between insert and update is left to doPersist with the link map.
    super.doPersist(LinkDbMap.MAP, link, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes only the link row with this id; nothing else is removed with it, and nothing here
    // checks that a row existed.
    SimpleDeleteQuery query = new SimpleDeleteQuery(LinkDbMap.MAP);
    query.addWhere("id", id);
    super.runQuery(query, con);
  }
}
