/*
 * Holds a notification message as a map of string attributes, with the subject, body, anonymous
 * body and body template stored under fixed keys. The typed getters and setters are thin wrappers
 * over setAttribute and getAttribute, so any key can also be read or written directly. The map is
 * serialized with the message.
 */
package blackboard.platform.nautilus;

import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class SimpleMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final String BODY_KEY = "body";
  private static final String SUBJECT_KEY = "subject";
  /**
   * The anonymous body key is the body key with a ".anon" suffix. For example, "body" becomes
   * "body.anon".
   */
  private static final String ANONYMOUS_BODY_KEY = BODY_KEY + ".anon";
  private static final String BODY_TEMPLATE_KEY = "bodyTemplate";
  private final HashMap<String, String> _messageAttributes;

  public SimpleMessage()
  {
    _messageAttributes = new HashMap<>();
  }

  public SimpleMessage(String subject, String body)
  {
    this();
    // A null or empty subject or body is not stored, so its getter later returns null, not an
    // empty string.
    if (StringUtil.notEmpty(subject))
    {
      setAttribute(SUBJECT_KEY, subject);
    }
    if (StringUtil.notEmpty(body))
    {
      setAttribute(BODY_KEY, body);
    }
  }

  public String getSubject()
  {
    return getAttribute(SUBJECT_KEY);
  }

  public String getBody()
  {
    return getAttribute(BODY_KEY);
  }

  public String getBodyTemplate()
  {
    return getAttribute(BODY_TEMPLATE_KEY);
  }

  public void setBodyTemplate(String bodyTemplate)
  {
    setAttribute(BODY_TEMPLATE_KEY, bodyTemplate);
  }

  public void setAnonymousBody(String body)
  {
    setAttribute(ANONYMOUS_BODY_KEY, body);
  }

  public String getAnonymousBody()
  {
    String res = getAttribute(ANONYMOUS_BODY_KEY);
    // With no anonymous body set, the plain body is returned instead, which may also be null.
    if (res == null)
    {
      res = getBody();
    }
    return res;
  }

  public void setAttribute(String key, String value)
  {
    _messageAttributes.put(key, value);
  }

  public String getAttribute(String key)
  {
    return _messageAttributes.get(key);
  }

  public Set<String> getAttributeKeys()
  {
    // Returns a read-only view of the live key set. It shows later setAttribute calls, and any
    // attempt to change it throws.
    return Collections.unmodifiableSet(_messageAttributes.keySet());
  }

  public boolean hasKey(String key)
  {
    return _messageAttributes.containsKey(key);
  }

  /**
   * Used to determine if a message string is localizable i.e.  it is not traditional HTML or a
   * predefined String such as a bodyTemplate.
   *
   * @param key the key used to fetch the message string
   * @return boolean representing if the string is localizable
   */
  public boolean isLocalizable(String key)
  {
    // Only the body template key counts as not localizable. Any other key, including unknown ones,
    // counts as localizable, and a null key throws NullPointerException.
    boolean isLocalizable = !key.equals(BODY_TEMPLATE_KEY);

    return isLocalizable;
  }
}
