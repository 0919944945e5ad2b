package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.LTIResourceHandlerDAO;
import blackboard.persist.blti.LTIToolProxyDAO;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.NullRefersTo;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A message (launch kind) that an LTI tool proxy offers: its type, the path to launch it and the
 * capabilities it asks for.
 */
@Table( "lti_message" )
public class LTIMessage extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LTIMessage.class );

  /**
   * The tool proxy of a message offered by the proxy itself; unset for a message of a resource
   * handler.
   */
  @Column( value = "lti_tool_proxy_pk1", def = "toolProxyId" )
  @NullRefersTo
  private Id _toolProxyId;

  /**
   * The resource handler of a message offered by one of the proxy's resource handlers.
   */
  @Column( value = "lti_resource_handler_pk1", def = "resourceHandlerId" )
  @RefersTo( LTIResourceHandler.class )
  private Id _resourceHandlerId;

  @Column( value = "message_type", def = "messageType" )
  private String _messageType;

  @Column( value = "path", def = "path" )
  private String _path;

  /**
   * Capabilities are kept as one string; nothing here splits or checks them.
   */
  @Column( value = "enabled_capabilities", def = "enabledCapabilities" )
  private String _enabledCapabilities;

  public Id getToolProxyId()
  {
    return _toolProxyId;
  }

  public void setToolProxyId( Id toolProxyId )
  {
    _toolProxyId = toolProxyId;
  }

  public Id getResourceHandlerId()
  {
    return _resourceHandlerId;
  }

  public void setResourceHandlerId( Id resourceHandlerId )
  {
    _resourceHandlerId = resourceHandlerId;
  }

  public String getMessageType()
  {
    return _messageType;
  }

  public void setMessageType( String messageType )
  {
    _messageType = messageType;
  }

  public String getPath()
  {
    return _path;
  }

  public void setPath( String path )
  {
    _path = path;
  }

  public String getEnabledCapabilities()
  {
    return _enabledCapabilities;
  }

  public void setEnabledCapabilities( String enabledCapabilities )
  {
    _enabledCapabilities = enabledCapabilities;
  }

  /**
   * @return the tool proxy that offers this message: its own, or that of its resource handler
   * @throws KeyNotFoundException when the proxy or the handler is not there
   */
  public LTIToolProxy getToolProxy() throws KeyNotFoundException
  {
    // A local copy is used so the field stays unset when the proxy id comes from the resource
    // handler.
    Id toolProxyId = _toolProxyId;
    // A null id and an unset Id are treated alike. Either one sends the lookup through the
    // resource handler, which costs an extra load.
    if ( null == toolProxyId || !toolProxyId.isSet() )
    {
      // Throws KeyNotFoundException when the handler row is missing. The handler's proxy id is
      // passed on unchecked.
      toolProxyId = LTIResourceHandlerDAO.Factory.getInstance().loadById( _resourceHandlerId ).getToolProxyId();
    }
    // Nothing is cached, so each call loads again: two loads for a handler's message, one
    // otherwise.
    return LTIToolProxyDAO.Factory.getInstance().loadById( toolProxyId );
  }
}
