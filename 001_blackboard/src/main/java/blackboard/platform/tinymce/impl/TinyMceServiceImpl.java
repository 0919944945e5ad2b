package blackboard.platform.tinymce.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.util.TextFormat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the editor's settings from the system registry and renders formulas through the math
 * editor plug-in's image service ({@link #MATH_IMAGE_URL}).
 */
public class TinyMceServiceImpl implements TinyMceService
{
  /** System registry key of the HTML validation switch (default true). */
  public static final String AUTO_VALIDATE_HTML_KEY = "tinymce_auto_validate_html";

  /** Image service of the math editor plug-in; it takes the MathML in the "mml" parameter. */
  public static final String MATH_IMAGE_URL = "/webapps/vtbe-tinymce/wiris/showimage?mml=";

  /**
   * "<math" must be followed by whitespace or ">", so "<mathx>" is left alone. The lazy match ends
   * at the first "</math>", so two formulas become two images. DOTALL lets a formula span lines.
   */
  private static final Pattern MATHML = Pattern.compile("<math[\\s>].*?</math>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @Override
  public boolean isAutoValidateHtmlOn()
  {
    return SystemRegistryUtil.getBoolean(AUTO_VALIDATE_HTML_KEY, true);
  }

  @Override
  public String getImageForMathml(String html)
  {
    // A quick test before the regex. The lower-case pass finds "<MATH>", which the first indexOf
    // misses.
    if (html == null || html.indexOf("<math") < 0 && html.toLowerCase().indexOf("<math") < 0)
    {
      return html;
    }
    Matcher m = MATHML.matcher(html);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String mathml = m.group();
      // The MathML goes in twice: URL-encoded for the image service, and escaped in data-mathml
      // for reopening in the editor.
      String img = "<img class=\"Wirisformula\" src=\"" + MATH_IMAGE_URL
                   + URLEncoder.encode(mathml, StandardCharsets.UTF_8) + "\" data-mathml=\""
                   + TextFormat.escape(mathml) + "\" alt=\"\" />";
      // Quoted so that "$" or "\" inside a formula is not read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(img));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
