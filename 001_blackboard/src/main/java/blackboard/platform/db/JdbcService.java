package blackboard.platform.db;

import blackboard.db.BbDatabase;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

/**
 * Platform service giving access to the configured JDBC data stores.
 */
public interface JdbcService extends CorePlatformService, SingletonService
{
  /**
   * @return the default database
   */
  BbDatabase getDefaultDatabase();

  /**
   * @param key the data store key
   * @return the database configured under the key
   */
  BbDatabase getDatabaseByKey(String key);
}
