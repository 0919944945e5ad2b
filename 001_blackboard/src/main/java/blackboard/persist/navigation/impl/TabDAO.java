package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Tab;
import blackboard.persist.dao.impl.SimpleDAO;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Loads and saves the portal tabs ({@link Tab}, table tab, mapped by its annotations).
 */
public class TabDAO extends SimpleDAO<Tab>
{
  /**
   * Guava's memoize builds the DAO on the first get, once and thread-safely, and then hands out
   * that same instance.
   */
  private static final Supplier<TabDAO> DAO_SUPPLIER = Suppliers.memoize( () -> new TabDAO() );

  public static TabDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  private TabDAO()
  {
    super( Tab.class );
  }
}
