package blackboard.data.navigation;

import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;

/**
 * Replaces attribute values of the navigation item with a given internal handle.
 */
public interface NavigationItemOverride
{
  /**
   * @return the attributes of the source with this override's replacement values written over
   *         them, or null when this override does not handle the item
   */
  public BbAttributes overrideAttributes(String internalHandle, BbAttributesSource source);
}
