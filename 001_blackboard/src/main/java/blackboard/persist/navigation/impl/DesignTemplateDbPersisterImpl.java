/*
 * Validates the two navigation colours of a DesignTemplate, then drops its cached copy and writes
 * it through the base persister. The single-argument overload delegates with a null connection.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.DesignTemplateDbPersister;
import blackboard.platform.security.ValidationUtility;

import java.sql.Connection;

public class DesignTemplateDbPersisterImpl extends NewBaseDbPersister<DesignTemplate> implements DesignTemplateDbPersister
{
  /**
   * Persists a DesignTemplate in the database
   */
  public void persist(DesignTemplate designCourseProperties) throws ValidationException, PersistenceException
  {
    persist(designCourseProperties, null);
  }

  /**
   * Persists a DesignTemplate in the database using specified db connection
   */
  public void persist(DesignTemplate designCourseProperties, Connection conn) throws ValidationException, PersistenceException
  {
    String navColorBg = designCourseProperties.getNavColorBg();
    String navColorFg = designCourseProperties.getNavColorFg();
    
    // Both colours must pass; if either fails, a ValidationException naming both values is thrown
    // before the cache or database is touched.
    if (!ValidationUtility.isValidColor(navColorBg) || !ValidationUtility.isValidColor(navColorFg)) {
      throw new ValidationException("Either the background color (" + navColorBg + ") or the text color (" + navColorFg +
          ") is invalid to be set for design template.");
    }
    
    // The cached copy is removed before the write, so later loadByTemplateUid calls reload from
    // the database instead of returning the old template. It is removed even if the write then
    // fails.
    DesignTemplateCache.removeTemplateFromCache(designCourseProperties);
    super.doPersist(DesignTemplateDbMap.MAP, designCourseProperties, conn);
  }

}
