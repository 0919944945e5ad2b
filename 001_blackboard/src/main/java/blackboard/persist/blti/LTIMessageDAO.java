package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIMessage;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Access to the messages of LTI tool proxies, whether offered by the proxy itself or by one of its
 * resource handlers; the one instance comes from {@link #Factory}.
 */
public class LTIMessageDAO extends SimpleDAO<LTIMessage>
{
  /**
   * Private, so the Factory instance below is the only one made here.
   */
  private LTIMessageDAO()
  {
    super( LTIMessage.class );
  }

  /**
   * @param toolProxyId the tool proxy
   * @return the messages offered by the proxy itself (not those of its resource handlers)
   */
  public List<LTIMessage> loadByToolProxyId( Id toolProxyId )
  {
    return loadBy( "toolProxyId", toolProxyId );
  }

  /**
   * @param resourceHandlerId the resource handler
   * @return the messages of the resource handler
   */
  public List<LTIMessage> loadByResourceHandlerId( Id resourceHandlerId )
  {
    return loadBy( "resourceHandlerId", resourceHandlerId );
  }

  /**
   * Both lookups share this query. It sets no order, so the messages come back in no guaranteed
   * order.
   */
  private List<LTIMessage> loadBy( String field, Id id )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( field, id );
    return getDAOSupport().loadList( query );
  }

  /**
   * Created when the class loads, with the private constructor.
   */
  public static final IFactory<LTIMessageDAO> Factory = SingletonFactory.getFactory( new LTIMessageDAO() );
}
