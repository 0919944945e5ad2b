/*
 * Data access for score provider records. It supports lookup by handle, listing all records,
 * listing those with no plugin id, and reading the latest modification time. Saving a record
 * stamps its modified date and then flushes the whole gradebook JSON cache.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ScoreProvider;

import java.util.Calendar;
import java.util.List;

public final class ScoreProviderDAO
    extends SimpleDAO<ScoreProvider>
{
  private ScoreProviderDAO()
  {
    super(ScoreProvider.class, "ScoreProvider");
  }

  public static ScoreProviderDAO get()
  {
    // A fresh instance on every call; no singleton is kept.
    return new ScoreProviderDAO();
  }

  public ScoreProvider getByHandle(String handle)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("handle", handle);

    try {
      // A handle with no match gives null instead of a thrown exception.
      return getDAOSupport().load(q);
    } catch (KeyNotFoundException knf) {
      return null;
    }
  }

  public List<ScoreProvider> getAll()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

    return getDAOSupport().loadList(q);
  }
  
  public List<ScoreProvider> getAllWithNullPluginId()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    
    q.addNullWhere("pluginId");

    return getDAOSupport().loadList(q);
  }

  public Calendar getRecentModified()
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select max( date_modified ) from "
        + "score_provider");

    try
    {
      query.executeQuery();
      // An aggregate query returns a row even for an empty table, with a null value; null is also
      // returned if no row comes back.
      if(!query.next())
      {
        return null;
      }

      return query.getCalendar(1);
    }
    finally
    {
      // Runs on every path, including the early return.
      query.close();
    }
  }

  @Override
  public void persist(ScoreProvider t) throws PersistenceRuntimeException
  {
    // The stamp is set before saving so getRecentModified reflects this write; the cache flush
    // follows only a save that did not throw.
    t.setModifiedDate(Calendar.getInstance());
    super.persist(t);
    BookDataToJSONCache.Factory.getInstance().flushAll();
  }
}
