/*
 * Plain bean describing one custom language pack: a display name, its own locale code and the
 * locale code it builds on, each stored and returned without checks.
 */
package blackboard.platform.localizationservice;

public class CustomLanguagePack
{
  private String _displayName;
  private String _localeCode;
  /**
   * Null until setBaseLocaleCode is called.
   */
  private String _baseLocaleCode;

  public String getDisplayName()
  {
    return _displayName;
  }

  public void setDisplayName(String displayName)
  {
    this._displayName = displayName;
  }

  public String getLocaleCode()
  {
    return _localeCode;
  }

  public void setLocaleCode(String localeCode)
  {
    this._localeCode = localeCode;
  }

  public String getBaseLocaleCode()
  {
    return _baseLocaleCode;
  }

  public void setBaseLocaleCode(String baseLocaleCode)
  {
    this._baseLocaleCode = baseLocaleCode;
  }

}
