package blackboard.platform.reporting;

/**
 * Naming rules of report parameters. Parameters are named with a prefix: param# and prompt# are
 * asked of the user, brand# carry the branding, control# and hidden# are filled by the platform.
 */
public final class Parameters
{
  public static final String PARAM_PREFIX = "param#";
  public static final String PROMPT_PREFIX = "prompt#";

  private Parameters()
  {
  }

  /**
   * @return true when the parameter is one the user fills in on the prompt page
   */
  public static boolean shouldRenderAsPrompt(String paramName)
  {
    // A null name is never a prompt. Example: param#course and prompt#term are prompted;
    // brand#header#image and hidden#x are not.
    return paramName != null && (paramName.startsWith(PARAM_PREFIX) || paramName.startsWith(PROMPT_PREFIX));
  }

  /** The branding parameters of a report. */
  public enum Branding
  {
    HeaderImage("brand#header#image", true),
    HeaderImageAltText("brand#header#image#alt", false),
    FooterImage("brand#footer#image", true),
    FooterImageAltText("brand#footer#image#alt", false);

    private final String _paramName;
    private final boolean _isImage;

    private Branding(String paramName, boolean isImage)
    {
      _paramName = paramName;
      _isImage = isImage;
    }

    public String getParamName()
    {
      return _paramName;
    }

    /** @return true when the parameter's value is an image reference */
    public boolean isImage()
    {
      return _isImage;
    }

    public static boolean isBrandingParam(String paramName)
    {
      return fromParamName(paramName) != null;
    }

    /** @return the branding parameter of that name, or null when it is not one */
    public static Branding fromParamName(String paramName)
    {
      // A linear scan over the few constants; names are matched exactly, with case.
      for (Branding b : values())
      {
        // equals is called on the constant's name, so a null name matches nothing instead of
        // throwing.
        if (b._paramName.equals(paramName))
        {
          return b;
        }
      }
      return null;
    }
  }
}
