package blackboard.platform.nautilus;

import java.util.HashMap;
import java.util.Map;

/**
 * What the settings pages show of a {@link Distributor}: its key, the bundle key of its name,
 * whether it is on by default, its display order, which admin settings it offers and its labels.
 */
public class DistributorCharacteristics
{
  /**
   * The choices an administrator has for a delivery channel.
   */
  public enum AdminSetting
  {
    AlwaysOn, DefaultOn, DefaultOff, AlwaysOff;

    /**
     * @return the name under which the setting appears in the availability map
     */
    public String sName()
    {
      // The availability map is keyed by these strings, so renaming a constant makes its existing
      // entry unreachable.
      return name();
    }
  }

  private final String _key;
  private final String _nameKey;
  private final boolean _defaultOn;
  private final int _order;
  private final Map<String, Boolean> _adminSettingAvailability;
  private final Map<String, String> _labels;

  /**
   * @param key the distributor key (e.g. "EM")
   * @param nameKey bundle key of the channel's name
   * @param defaultOn true when users get the channel unless they switch it off
   * @param order position of the channel among the distributors
   * @param adminSettingAvailability per {@link AdminSetting#sName()}, whether the setting is offered
   * @param labels display labels ("distributorName", "distributorDestinationLabel")
   */
  public DistributorCharacteristics(String key, String nameKey, boolean defaultOn, int order,
                                    HashMap<String, Boolean> adminSettingAvailability, HashMap<String, String> labels)
  {
    _key = key;
    _nameKey = nameKey;
    _defaultOn = defaultOn;
    _order = order;
    // Both maps are stored as given, not copied, so later changes the caller makes to them show
    // here.
    _adminSettingAvailability = adminSettingAvailability;
    _labels = labels;
  }

  public String getKey()
  {
    return _key;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public boolean isDefaultOn()
  {
    return _defaultOn;
  }

  public int getOrder()
  {
    return _order;
  }

  /**
   * @return true when the administrator may choose the setting for this channel
   */
  public boolean isAdminSettingAvailable(AdminSetting setting)
  {
    // A missing key or a null value counts as not offered. A null setting, or a null map, throws
    // NullPointerException.
    return Boolean.TRUE.equals(_adminSettingAvailability.get(setting.sName()));
  }

  public String getLabel(String name)
  {
    // Returns null when the name is not in the label map.
    return _labels.get(name);
  }
}
