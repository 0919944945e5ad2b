package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An LTI 2.0 tool proxy: the registration of a tool, known to the tool by its GUID. Its messages
 * ({@link LTIMessage}) and resource handlers ({@link LTIResourceHandler}) refer to it.
 */
@Table( "lti_tool_proxy" )
public class LTIToolProxy extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LTIToolProxy.class );

  /**
   * The GUID that the tool consumer gave the proxy at registration; the service URLs of the proxy
   * carry it.
   */
  @Column( value = "tool_proxy_guid", def = "toolProxyGuid" )
  private String _toolProxyGuid;

  public String getToolProxyGuid()
  {
    return _toolProxyGuid;
  }

  public void setToolProxyGuid( String toolProxyGuid )
  {
    _toolProxyGuid = toolProxyGuid;
  }
}
