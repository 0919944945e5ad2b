package blackboard.base;

import blackboard.platform.intl.BundleManagerFactory;

/**
 * A {@link BbEnum} whose values also carry a display key, looked up in the resource bundle that
 * the subclass names, to show the value to users.
 */
public abstract class BbLabeledEnum extends BbEnum
{
  private static final long serialVersionUID = 1L;

  private final String _displayKey;

  /**
   * @param fieldName the name of the value (also its persisted and external form)
   * @param displayKey key of the value's display name in {@link #getBundleName()}
   */
  protected BbLabeledEnum(String fieldName, String displayKey)
  {
    // The superclass registers the value before _displayKey is assigned; registration needs only
    // the field name.
    super(fieldName);
    _displayKey = displayKey;
  }

  /**
   * @return the name of the resource bundle holding the display keys
   */
  protected abstract String getBundleName();

  /**
   * @return the key of this value's display name
   */
  public String getDisplayKey()
  {
    return _displayKey;
  }

  /**
   * @return the display name of this value in the current locale
   */
  public String getDisplayName()
  {
    // The bundle is fetched on each call, so the name follows the current locale; a null display
    // key is passed on as is.
    return BundleManagerFactory.getInstance().getBundle(getBundleName()).getString(_displayKey);
  }
}
