package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolProxy;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Access to the LTI tool proxies; the one instance comes from {@link #Factory}.
 */
public class LTIToolProxyDAO extends SimpleDAO<LTIToolProxy>
{
  /**
   * Private, so Factory holds the only instance; all loading comes from SimpleDAO.
   */
  private LTIToolProxyDAO()
  {
    super( LTIToolProxy.class );
  }

  public static final IFactory<LTIToolProxyDAO> Factory = SingletonFactory.getFactory( new LTIToolProxyDAO() );
}
