package blackboard.platform.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of one report run, in the order the report declares them, with their values.
 * Defaults are values the user may still change (user provided, so still prompted for); values
 * set with setValue are final. Cascading groups keep the values chosen so far for each level of
 * the group.
 */
public class ReportParameters implements Iterable<String>
{
  /**
   * The linked map keeps declaration order for iteration; a repeated name keeps its first place
   * but takes the later info.
   */
  private final Map<String, ParameterInfo> _infos = new LinkedHashMap<String, ParameterInfo>();
  private final Map<String, Object> _values = new HashMap<String, Object>();
  private final Set<String> _userProvided = new HashSet<String>();
  private final Map<String, List<String>> _cascadingValues = new HashMap<String, List<String>>();

  /**
   * @param infos the parameters the report declares; each starts with its default value
   */
  public ReportParameters(List<ParameterInfo> infos)
  {
    for (ParameterInfo info : infos)
    {
      _infos.put(info.getName(), info);
      // A default counts as user provided, so it is still prompted for; a parameter with no
      // default starts with no value.
      if (info.getDefaultValue() != null)
      {
        _values.put(info.getName(), info.getDefaultValue());
        _userProvided.add(info.getName());
      }
    }
  }

  /** Iterates over the names of the declared parameters. */
  @Override
  public Iterator<String> iterator()
  {
    return _infos.keySet().iterator();
  }

  public ParameterInfo getInfo(String name)
  {
    return _infos.get(name);
  }

  public Object getValue(String name)
  {
    return _values.get(name);
  }

  public boolean hasValue(String name)
  {
    // A stored null counts as no value.
    return _values.get(name) != null;
  }

  /** Sets a final value: the parameter is no longer asked of the user. */
  public void setValue(String name, Object value)
  {
    _values.put(name, value);
    // Dropping the name from user provided makes the value final, even when the value is null.
    _userProvided.remove(name);
  }

  /** @return true when the parameter's value is the user's own (or a default), not a final one */
  public boolean isUserProvided(String name)
  {
    return _userProvided.contains(name);
  }

  /** Replaces the chosen values of a cascading group, in the order of its levels. */
  public void setCascadingParamValues(String groupName, String[] values)
  {
    List<String> list = new ArrayList<String>();
    // The array is copied, so later changes to it do not reach the group; a null array throws
    // NullPointerException.
    for (String v : values)
    {
      list.add(v);
    }
    _cascadingValues.put(groupName, list);
  }

  /** Records the value chosen at the next level of a cascading group. */
  public void addCascadingParamValue(String groupName, String value)
  {
    // The group's list is created on the first value, so values add up level by level in call
    // order.
    _cascadingValues.computeIfAbsent(groupName, k -> new ArrayList<String>()).add(value);
  }

  /** @return the values chosen so far in a cascading group (empty when none) */
  public Object[] getCascadingParamValues(String groupName)
  {
    List<String> list = _cascadingValues.get(groupName);
    // Returns a new array each time, so callers cannot change the stored values; an unknown group
    // gives an empty array.
    return list == null ? new Object[0] : list.toArray();
  }
}
