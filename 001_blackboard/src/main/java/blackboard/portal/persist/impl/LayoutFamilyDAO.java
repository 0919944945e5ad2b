/*
 * Loads the layout family tied to one tab, and get() hands out one instance built on its first
 * call. loadByTabId filters this DAO's own mapping on tabId, marks the query cacheable and lets
 * the DAO support load the single match.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.LayoutFamily;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class LayoutFamilyDAO extends SimpleDAO<LayoutFamily>
{

  private static final Supplier<LayoutFamilyDAO> DAO_SUPPLIER = Suppliers.memoize(() -> new LayoutFamilyDAO());

  public static LayoutFamilyDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  public LayoutFamilyDAO()
  {
    super(LayoutFamily.class, "LayoutFamily");
  }

  public LayoutFamily loadByTabId(Id tabId)
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("tabId", tabId);
    query.setCacheable(true);
    
    return getDAOSupport().load(query);
  }

}
