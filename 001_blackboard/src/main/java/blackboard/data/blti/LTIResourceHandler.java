package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.NullRefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A resource handler of an LTI tool proxy: one kind of resource the tool offers, with the
 * messages ({@link LTIMessage}) that launch it.
 */
@Table( "lti_resource_handler" )
public class LTIResourceHandler extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LTIResourceHandler.class );

  /**
   * LTIMessage.getToolProxy reads this id for messages that carry no proxy id of their own.
   */
  @Column( value = "lti_tool_proxy_pk1", def = "toolProxyId" )
  @NullRefersTo
  private Id _toolProxyId;

  /**
   * The code of the resource type that the tool declares for this handler.
   */
  @Column( value = "resource_type_code", def = "resourceTypeCode" )
  private String _resourceTypeCode;

  @Column( value = "name", def = "name", multiByte = true )
  private String _name;

  public Id getToolProxyId()
  {
    return _toolProxyId;
  }

  public void setToolProxyId( Id toolProxyId )
  {
    _toolProxyId = toolProxyId;
  }

  public String getResourceTypeCode()
  {
    return _resourceTypeCode;
  }

  public void setResourceTypeCode( String resourceTypeCode )
  {
    _resourceTypeCode = resourceTypeCode;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }
}
