package blackboard.platform.plugin;

import blackboard.data.BbObject;
import blackboard.data.navigation.ToolSettings;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.rest.receipt.LocalizableMessage;

import java.util.List;

/**
 * A content handler: a type of content item that the platform, a plug-in, a proxy tool or an LTI
 * placement provides, with the URLs that create, modify, view and remove its items.
 */
public class ContentHandler extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * One data type is shared by all handlers and returned by getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(ContentHandler.class);

  /**
   * Ways the handler is offered in the create menus; loaded separately from the handler row.
   */
  private List<ContentHandlerType> _types;

  /**
   * Registers every attribute with its default. Text and the application start as null and the
   * provider ids start unset. A new handler is available and copyable, is not alignable, and is
   * DefaultOn in tool settings. The getters and setters must use these same attribute names.
   */
  public ContentHandler()
  {
    _bbAttributes.setString("Handle", null);
    _bbAttributes.setString("Name", null);
    _bbAttributes.setString("Application", null);
    _bbAttributes.setString("HttpActionCreate", null);
    _bbAttributes.setString("HttpActionModify", null);
    _bbAttributes.setString("HttpActionRemove", null);
    _bbAttributes.setString("HttpActionView", null);
    _bbAttributes.setString("HttpActionCpView", null);
    _bbAttributes.setString("IconToolbar", null);
    _bbAttributes.setString("IconList", null);
    _bbAttributes.setId("PlugInId", Id.UNSET_ID);
    _bbAttributes.setId("ProxyToolId", Id.UNSET_ID);
    _bbAttributes.setId("BasicLTIPlacementId", Id.UNSET_ID);
    _bbAttributes.setBoolean("Available", true);
    _bbAttributes.setBoolean("Alignable", false);
    _bbAttributes.setBoolean("CanCopy", true);
    _bbAttributes.setJavaEnum("Availability", ToolSettings.Availability.DefaultOn);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getHandle()
  {
    return _bbAttributes.getSafeString("Handle");
  }

  public void setHandle(String handle)
  {
    _bbAttributes.setString("Handle", handle);
  }

  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  /**
   * @return the name as a message; names are stored as text, so the message carries no bundle
   */
  public LocalizableMessage getNameAsMessage()
  {
    return new LocalizableMessage(null, getName(), null);
  }

  /**
   * @return the system-wide availability setting of the handler in course tool settings
   */
  public ToolSettings.Availability getAvailability()
  {
    // The cast holds as long as only ToolSettings.Availability values are stored under this name,
    // as the constructor and setAvailability do.
    return (ToolSettings.Availability) _bbAttributes.getJavaEnum("Availability");
  }

  public void setAvailability(ToolSettings.Availability availability)
  {
    _bbAttributes.setJavaEnum("Availability", availability);
  }

  public String getApplication()
  {
    // Unlike the other text getters, this reads with getString rather than getSafeString, and its
    // default is null.
    return _bbAttributes.getString("Application");
  }

  public void setApplication(String application)
  {
    _bbAttributes.setString("Application", application);
  }

  public String getHttpActionCreate()
  {
    return _bbAttributes.getSafeString("HttpActionCreate");
  }

  public void setHttpActionCreate(String url)
  {
    _bbAttributes.setString("HttpActionCreate", url);
  }

  public String getHttpActionModify()
  {
    return _bbAttributes.getSafeString("HttpActionModify");
  }

  public void setHttpActionModify(String url)
  {
    _bbAttributes.setString("HttpActionModify", url);
  }

  public String getHttpActionRemove()
  {
    return _bbAttributes.getSafeString("HttpActionRemove");
  }

  public void setHttpActionRemove(String url)
  {
    _bbAttributes.setString("HttpActionRemove", url);
  }

  public String getHttpActionView()
  {
    return _bbAttributes.getSafeString("HttpActionView");
  }

  public void setHttpActionView(String url)
  {
    _bbAttributes.setString("HttpActionView", url);
  }

  /**
   * @return URL that views the item when it is reached through a copy
   */
  public String getHttpActionCpView()
  {
    return _bbAttributes.getSafeString("HttpActionCpView");
  }

  public void setHttpActionCpView(String url)
  {
    _bbAttributes.setString("HttpActionCpView", url);
  }

  public String getIconToolbar()
  {
    return _bbAttributes.getSafeString("IconToolbar");
  }

  public void setIconToolbar(String icon)
  {
    _bbAttributes.setString("IconToolbar", icon);
  }

  public String getIconList()
  {
    return _bbAttributes.getSafeString("IconList");
  }

  public void setIconList(String icon)
  {
    _bbAttributes.setString("IconList", icon);
  }

  /**
   * @return the plug-in providing the handler; unset for platform handlers
   */
  public Id getPlugInId()
  {
    // Defaults to Id.UNSET_ID, as do the proxy tool and placement ids.
    return _bbAttributes.getSafeId("PlugInId");
  }

  public void setPlugInId(Id plugInId)
  {
    _bbAttributes.setId("PlugInId", plugInId);
  }

  /**
   * @return the proxy tool providing the handler; unset for others
   */
  public Id getProxyToolId()
  {
    return _bbAttributes.getSafeId("ProxyToolId");
  }

  public void setProxyToolId(Id proxyToolId)
  {
    _bbAttributes.setId("ProxyToolId", proxyToolId);
  }

  /**
   * @return the LTI placement providing the handler; unset for others
   */
  public Id getBasicLTIPlacementId()
  {
    return _bbAttributes.getSafeId("BasicLTIPlacementId");
  }

  public void setBasicLTIPlacementId(Id placementId)
  {
    _bbAttributes.setId("BasicLTIPlacementId", placementId);
  }

  /**
   * @return for a handler provided by an LTI placement, whether that placement exists and is
   *         available; true for every other handler
   */
  public boolean isPlacementAvailable()
  {
    Id placementId = getBasicLTIPlacementId();
    // A handler without a placement id, which is the default, counts as available without any
    // lookup.
    if (!Id.isValid(placementId))
    {
      return true;
    }
    try
    {
      // The placement is loaded on every call. Nothing is kept on the handler.
      return BasicLTIPlacementManager.Factory.getInstance().loadById(placementId, false).isAvailable();
    }
    catch (KeyNotFoundException e)
    {
      // A placement id that no longer resolves makes the handler unavailable. Other failures of
      // the lookup are not caught here.
      return false;
    }
  }

  public boolean isAvailable()
  {
    return _bbAttributes.getSafeBoolean("Available");
  }

  public void setAvailable(boolean available)
  {
    _bbAttributes.setBoolean("Available", available);
  }

  /**
   * @return true when items of this handler can be aligned with goals
   */
  public boolean isAlignable()
  {
    return _bbAttributes.getSafeBoolean("Alignable");
  }

  public void setAlignable(boolean alignable)
  {
    _bbAttributes.setBoolean("Alignable", alignable);
  }

  /**
   * @return true when items of this handler may be copied
   */
  public boolean canCopy()
  {
    return _bbAttributes.getSafeBoolean("CanCopy");
  }

  /**
   * Sets whether items of this handler may be copied.
   */
  public void canCopy(boolean canCopy)
  {
    // This overload is the setter; the no-argument canCopy reads the value.
    _bbAttributes.setBoolean("CanCopy", canCopy);
  }

  /**
   * @return the ways the handler is offered in the create menus; may be null when not loaded
   */
  public List<ContentHandlerType> getTypes()
  {
    return _types;
  }

  public void setTypes(List<ContentHandlerType> types)
  {
    // Stores the list as given without copying it, so later changes to it show through getTypes.
    _types = types;
  }
}
