package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateDbLoader;

import java.sql.Connection;

public class DesignTemplateDbLoaderImpl extends NewBaseDbLoader<DesignTemplate> implements DesignTemplateDbLoader
{

  /**
   * Default constructor
   * 
   */
  public DesignTemplateDbLoaderImpl()
  {
    super();
  }

  /**
   * Loads a DesignTemplate object from the database
   */
  public DesignTemplate loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Loads a DesignTemplate object from the database using specified db connection
   */
  public DesignTemplate loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateDbMap.MAP);

    query.addWhere("id", id);

    return super.loadObject(query, con);
  }

  /**
   * Loads a DesignTemplate by its template uid
   */
  public DesignTemplate loadByTemplateUid(String templateUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByTemplateUid(templateUid, null);
  }

  /**
   * Loads a DesignTemplate by its template uid with a given connection, using the cache when possible
   */
  public DesignTemplate loadByTemplateUid(String templateUid, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Checks the cache first; the database is only queried on a miss.
    DesignTemplate template = DesignTemplateCache.getValue(templateUid);
    if (template == null) {
      SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateDbMap.MAP);
      query.addWhere("TemplateUid", templateUid);
      // If no row matches, loadObject throws before anything is cached, so a missing uid is never
      // stored in the cache.
      template = super.loadObject(query, con);
      // Once loaded, the template stays cached until the persister removes it, so a later call
      // with the same uid skips the database.
      DesignTemplateCache.addToCache(template);
    }
    return template;
  }

}
