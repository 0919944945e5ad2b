package blackboard.servlet.tags.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * A custom tag that adds the JavaScript file specified by href to the page. Optionally it
 * also adds the bundle messages for a comma separated list of keys.
 */
public class JavascriptFileTag extends SimpleTagSupport
{
  /**
   * Required
   */
  private String _href;
  /**
   * Optional
   */
  private String _group;
  /**
   * Optional
   */
  private String _keys;
  /**
   * Optional
   */
  private BbResourceBundle _resourceBundle;

  /**
   * href is required; the bundle messages are added only when both resourceBundle and keys are
   * given.
   */
  @Override
  public void doTag()
  {
    if(StringUtil.isEmpty(_href))
    {
      throw new IllegalArgumentException("href must be specified");
    }

    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    resourceIncludeUtil.addJsFile(_href, _group);

    if(null != _resourceBundle && StringUtil.notEmpty(_keys))
    {
      // Splits on commas and trims the spaces around them, so "a , b" gives "a" and "b".
      List<String> keyList = Arrays.asList(_keys.split("\\s*,\\s*"));
      for(String key : keyList)
      {
        resourceIncludeUtil.addJsBundleMessage(_resourceBundle, key);
      }
    }

    // Clear the fields set on this tag instance
    reset();
  }

  /**
   * Clears the attributes so a reused tag instance starts fresh.
   */
  private void reset()
  {
    _href = null;
    _group = null;
    _keys = null;
    _resourceBundle = null;
  }

  public void setHref(String href)
  {
    _href = href;
  }

  public void setGroup(String group)
  {
    _group = group;
  }

  public void setKeys(String keys)
  {
    _keys = keys;
  }

  public void setResourceBundle(BbResourceBundle resourceBundle)
  {
    _resourceBundle = resourceBundle;
  }
}
