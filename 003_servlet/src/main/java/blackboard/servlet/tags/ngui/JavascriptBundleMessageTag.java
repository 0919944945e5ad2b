package blackboard.servlet.tags.ngui;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.util.StringUtil;

import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag that registers one JavaScript bundle message, either a literal value under uniqueKey or a
 * key looked up in a bundle.
 */
public class JavascriptBundleMessageTag extends SimpleTagSupport
{
  /**
   * One of this, both b2vendor and b2handle, or resourceBundle is required if value is not specified
   */
  private String _bundle;

  /**
   * Required if value is not specified
   */
  private String _key;

  /**
   * Required if value is specified
   */
  private String _uniqueKey;

  /**
   * Used together with b2handle to look up the plugin bundle
   */
  private String _b2vendor;

  /**
   * Used together with b2vendor to look up the plugin bundle
   */
  private String _b2handle;

  /**
   * Optional
   */
  private String _value;

  /**
   * Optional
   */
  private BbResourceBundle _resourceBundle;

  @Override
  public void doTag()
  {
    // A literal value needs uniqueKey because there is no bundle key to publish it under.
    if(StringUtil.notEmpty(_value) && StringUtil.isEmpty(_uniqueKey))
    {
      throw new IllegalArgumentException("uniqueKey must be specified if value is specified!");
    }

    if(StringUtil.isEmpty(_value))
    {
      if(StringUtil.isEmpty(_key))
      {
        throw new IllegalArgumentException("Key is required if value is not specified!");
      }

      // Fails only when no source is complete; a lone b2vendor or b2handle does not count.
      if(StringUtil.isEmpty(_bundle) && (StringUtil.isEmpty(_b2handle) || StringUtil.isEmpty(_b2vendor))
          && _resourceBundle == null)
      {
        throw new IllegalArgumentException("One of (bundle or (b2vendor and b2handle) or resourceBundle) is required if value is not specified");
      }
    }

    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

    if(StringUtil.notEmpty(_value))
    {
      // We were provided a literal message value so honor it
      resourceIncludeUtil.addJsBundleMessage(_uniqueKey, _value);
    }
    else
    {
      BbResourceBundle bundle;
      // Source priority is bundle name, then the b2vendor and b2handle pair, then resourceBundle,
      // so a named bundle wins even when the others are also set.
      if(StringUtil.notEmpty(_bundle))
      {
        bundle = BundleManagerFactory.getInstance().getBundle(_bundle);
      }
      else if(StringUtil.notEmpty(_b2vendor) && StringUtil.notEmpty(_b2handle))
      {
        Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_b2vendor, _b2handle).getId();
        bundle = BundleManagerFactory.getInstance().getPluginBundle(pluginId);
      }
      else
      {
        bundle = _resourceBundle;
      }

      // Without uniqueKey the message is published under its own bundle key; with it, under the
      // unique key.
      if(StringUtil.isEmpty(_uniqueKey))
      {
        resourceIncludeUtil.addJsBundleMessage(bundle, _key);
      }
      else
      {
        resourceIncludeUtil.addJsBundleMessage(bundle, _key, _uniqueKey);
      }
    }

    // Clear the fields set on this tag instance
    reset();
  }

  /**
   * Clears the attributes so a reused tag instance does not carry them into its next use. _value
   * is not cleared here, so a value set once stays on a reused instance.
   */
  private void reset()
  {
    _bundle = null;
    _key = null;
    _uniqueKey = null;
    _b2handle = null;
    _b2vendor = null;
    _resourceBundle = null;
  }

  public void setBundle(String bundle)
  {
    _bundle = bundle;
  }

  public void setUniqueKey(String uniqueKey)
  {
    _uniqueKey = uniqueKey;
  }

  public void setKey(String key)
  {
    _key = key;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  public void setB2handle(String b2handle)
  {
    _b2handle = b2handle;
  }

  public void setB2vendor(String b2vendor)
  {
    _b2vendor = b2vendor;
  }

  public void setResourceBundle(BbResourceBundle resourceBundle)
  {
    _resourceBundle = resourceBundle;
  }
}
