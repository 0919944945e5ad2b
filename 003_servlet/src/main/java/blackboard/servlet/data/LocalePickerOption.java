package blackboard.servlet.data;

/**
 * One language of the locale picker: the locale's id, its label and whether it is the current one.
 */
public class LocalePickerOption
{
  private final String _locale;
  private final String _label;
  private final boolean _selected;

  /**
   * @param locale the locale id (e.g. "en_US")
   * @param label the name shown for it
   * @param selected true for the locale in use
   */
  public LocalePickerOption(String locale, String label, boolean selected)
  {
    _locale = locale;
    _label = label;
    _selected = selected;
  }

  public String getLocale()
  {
    return _locale;
  }

  public String getLabel()
  {
    return _label;
  }

  public boolean isSelected()
  {
    return _selected;
  }
}
