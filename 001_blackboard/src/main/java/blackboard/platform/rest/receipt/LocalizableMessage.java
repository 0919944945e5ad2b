package blackboard.platform.rest.receipt;

import blackboard.platform.intl.BundleManagerFactory;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message kept as a bundle name, a key and arguments, and localized only when it is shown, so
 * the same message can be rendered in each reader's locale. A message without a bundle holds its
 * text as the key.
 */
public class LocalizableMessage implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _bundle;
  private String _key;
  private Object[] _args;

  /**
   * An empty message; {@link #getLocalizedMessage()} gives null until a key is set.
   */
  public LocalizableMessage()
  {
  }

  /**
   * @param bundle bundle name, or null when the key is the text itself
   * @param key message key
   * @param args arguments of the message; may be null
   */
  public LocalizableMessage(String bundle, String key, Object[] args)
  {
    _bundle = bundle;
    _key = key;
    // Arguments are copied on the way in and on the way out, so callers cannot change a message
    // after handing it over.
    _args = args == null ? null : args.clone();
  }

  public String getBundle()
  {
    return _bundle;
  }

  public void setBundle(String bundle)
  {
    _bundle = bundle;
  }

  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    _key = key;
  }

  public Object[] getArgs()
  {
    return _args == null ? null : _args.clone();
  }

  public void setArgs(Object[] args)
  {
    _args = args == null ? null : args.clone();
  }

  /**
   * @return the message in the current locale; the key itself when no bundle is given, null for an
   *         empty message
   */
  public String getLocalizedMessage()
  {
    // Order matters. Without a key there is no message. Without a bundle the key is the literal
    // text, and no bundle is looked up.
    if (_key == null)
    {
      return null;
    }
    if (_bundle == null)
    {
      return _key;
    }
    // An empty argument array counts as no arguments and uses the lookup that takes none.
    if (_args == null || _args.length == 0)
    {
      return BundleManagerFactory.getInstance().getBundle(_bundle).getString(_key);
    }
    return BundleManagerFactory.getInstance().getBundle(_bundle).getString(_key, _args);
  }

  @Override
  public String toString()
  {
    // Example: bundle "b", key "k" and args {1} print as "LocalizableMessage[b:k[1]]".
    return "LocalizableMessage[" + _bundle + ":" + _key + (_args == null ? "" : Arrays.toString(_args)) + "]";
  }
}
