package blackboard.platform.ipfilter.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.ipfilter.IpFilter;

import java.util.List;

/**
 * Reads and writes the IP filters (table ip_filter) of the objects they belong to, each object named
 * by a column name and a reference id.
 */
public class IpFilterDAO extends SimpleDAO<IpFilter>
{
  private static final IpFilterDAO INSTANCE = new IpFilterDAO();

  public IpFilterDAO()
  {
    super(IpFilter.class);
  }

  public static IpFilterDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return the filters of the object, in priority order (empty when it has none)
   */
  public List<IpFilter> loadByColumnNameAndRefId(String columnName, Id refId)
  {
    DAOSupport<IpFilter> support = getDAOSupport();
    SimpleSelectQuery query = new SimpleSelectQuery(support.getMap());
    query.addWhere("columnName", columnName);
    query.addWhere("refId", refId);
    // Order matters, because the first filter that holds an address decides.
    query.addOrderBy("priorityOrder");
    return support.loadList(query);
  }

  /**
   * Stores the filter as one of the object's filters.
   */
  public void addFilter(IpFilter filter, String columnName, Id refId)
  {
    // These overwrite any owner already on the filter. The caller must set the priority order,
    // because it is not derived here.
    filter.setColumnName(columnName);
    filter.setRefId(refId);
    persist(filter);
  }
}
