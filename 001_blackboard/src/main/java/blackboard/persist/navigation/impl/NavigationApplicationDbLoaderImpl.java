package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationApplicationDbLoader;

import java.util.List;

/**
 * Loads navigation applications (tools) from navigation_application through
 * {@link NavigationApplicationDbMap}.
 */
public class NavigationApplicationDbLoaderImpl extends NewBaseDbLoader<NavigationApplication> implements
    NavigationApplicationDbLoader, blackboard.persist.CachingLoader
{
  /**
   * Exactly one tool is expected per application handle; the lookup goes through loadObject, not a
   * list.
   */
  @Override
  public NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("Application", application);
    return super.loadObject(query, null);
  }

  @Override
  public List<NavigationApplication> loadByPluginId(Id pluginId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    query.addWhere("PlugInId", pluginId);
    // Sorting by application handle gives callers a stable order from one call to the next.
    query.addOrderBy("Application", true);
    return super.loadList(query, null);
  }

  /**
   * Loads the tools offered where the type says (courses, organizations or the system); the BB
   * filter keeps only the platform's own tools, those that no plug-in or proxy tool provides.
   */
  @Override
  public List<NavigationApplication> loadByTypeAndFilter(Type type, Filter filter) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationApplicationDbMap.MAP);
    // Only COURSE and ORG get their own flag; every other type falls through to the system tool
    // flag.
    switch (type)
    {
      case COURSE:
        query.addWhere("IsCourseTool", Boolean.TRUE);
        break;
      case ORG:
        query.addWhere("IsOrgTool", Boolean.TRUE);
        break;
      default:
        query.addWhere("IsSystemTool", Boolean.TRUE);
        break;
    }
    // Only the BB filter narrows the rows. Any other filter keeps plug-in and proxy tools too.
    if (filter == Filter.BB)
    {
      query.addNullWhere("PlugInId");
      query.addNullWhere("ProxyToolId");
    }
    query.addOrderBy("Application", true);
    return super.loadList(query, null);
  }

  /**
   * Drops the course navigation applications cached from them, so that they are read again.
   */
  @Override
  public void refreshCache()
  {
    // Only keys under course_nav_app: are dropped; cached navigation items stay.
    NavigationCache.getInstance().flushAllCourseNavApps();
  }

  @Override
  public String getCacheFileName()
  {
    return "navigation_application";
  }
}
