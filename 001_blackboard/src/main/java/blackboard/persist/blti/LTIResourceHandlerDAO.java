package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIResourceHandler;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Access to the resource handlers of LTI tool proxies; the one instance comes from {@link #Factory}.
 */
public class LTIResourceHandlerDAO extends SimpleDAO<LTIResourceHandler>
{
  /**
   * Private, so the Factory instance below is the only one made here.
   */
  private LTIResourceHandlerDAO()
  {
    super( LTIResourceHandler.class );
  }

  /**
   * @param toolProxyId the tool proxy
   * @return the resource handlers of the proxy, empty when it has none
   */
  public List<LTIResourceHandler> loadByToolProxyId( Id toolProxyId )
  {
    // The query sets no order, so the handlers come back in no guaranteed order.
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "toolProxyId", toolProxyId );
    return getDAOSupport().loadList( query );
  }

  /**
   * Created when the class loads, with the private constructor.
   */
  public static final IFactory<LTIResourceHandlerDAO> Factory = SingletonFactory.getFactory( new LTIResourceHandlerDAO() );
}
