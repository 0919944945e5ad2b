package blackboard.base;

import java.io.Serializable;

/**
 * A simple bean holding a name and a value describing something, e.g. the label and URL of a
 * menu item.
 */
public class Metadata implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Both fields are null until set; without equals, instances compare by identity.
   */
  private String _name;
  private String _value;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
