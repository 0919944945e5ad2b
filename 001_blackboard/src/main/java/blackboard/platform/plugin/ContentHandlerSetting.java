package blackboard.platform.plugin;

import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * The availability of a content handler as a node of the institutional hierarchy holds it. It
 * applies to courses and organizations alike.
 */
public class ContentHandlerSetting implements NodeAffiliate
{
  /**
   * Handle and application are fixed at construction; only the availability can change, so a
   * setting is updated in place.
   */
  private final String _handle;
  private final String _application;
  private Availability _availability;

  /**
   * @param handle the content handler's handle
   * @param application handle of the tool the content handler belongs to, or null
   * @param availability the availability at the node
   */
  public ContentHandlerSetting(String handle, String application, Availability availability)
  {
    _handle = handle;
    _application = application;
    _availability = availability;
  }

  /**
   * @param systemSetting the system-level settings of a content handler
   * @return the handler's setting with the system-level availability
   */
  public static ContentHandlerSetting getInstance(ToolSettings systemSetting)
  {
    // The tool settings must carry a content handler and an enabled setting; a null from either
    // getter ends in a NullPointerException here.
    ContentHandler ch = systemSetting.getContentHandler();
    return new ContentHandlerSetting(ch.getHandle(), ch.getApplication(),
                                     systemSetting.getToolEnabledSetting().getAvailability());
  }

  /**
   * @return the affiliate identifier of a content handler's setting: its handle
   */
  public static String generateAffiliateIdentifier(String handle)
  {
    // The identifier is the handle alone, so settings that share a handle share an identifier
    // whatever their application.
    return handle;
  }

  public String getHandle()
  {
    return _handle;
  }

  public String getApplication()
  {
    return _application;
  }

  public Availability getAvailability()
  {
    return _availability;
  }

  public void setAvailability(Availability availability)
  {
    _availability = availability;
  }

  @Override
  public String getAffiliateIdentifier()
  {
    return generateAffiliateIdentifier(_handle);
  }

  @Override
  public AssociatedObjectType getApplicableNodeObjectType()
  {
    return null;
  }

  @Override
  public String toString()
  {
    // Prints as handle=availability, e.g. "resource/x-bb-blog=" followed by the availability's own
    // text.
    return _handle + "=" + _availability;
  }
}
