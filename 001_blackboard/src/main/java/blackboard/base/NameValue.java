/*
 * Holds an immutable pair of strings with value equality, a matching hash and a "name=value"
 * string form.
 */
package blackboard.base;

import java.io.Serializable;

/**
 * An immutable name/value pair of strings, e.g. a bundle name and a key in it.
 */
public class NameValue implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _name;
  private final String _value;

  public NameValue(String name, String value)
  {
    _name = name;
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public String getValue()
  {
    return _value;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof NameValue))
    {
      return false;
    }
    NameValue other = (NameValue) obj;
    // Either field may be null, and two nulls count as equal, so ("a", null) equals ("a", null).
    return (_name == null ? other._name == null : _name.equals(other._name))
           && (_value == null ? other._value == null : _value.equals(other._value));
  }

  @Override
  public int hashCode()
  {
    // Null fields hash as 0, so equal pairs that contain nulls still get the same hash.
    return (_name == null ? 0 : _name.hashCode()) * 31 + (_value == null ? 0 : _value.hashCode());
  }

  @Override
  public String toString()
  {
    // A null part prints as "null", e.g. "a=null".
    return _name + "=" + _value;
  }
}
