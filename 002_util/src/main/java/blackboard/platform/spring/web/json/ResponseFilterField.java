package blackboard.platform.spring.web.json;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The fields of one type that a JSON response keeps: the type (the filter) and the names of its
 * properties. Maps of these are keyed by {@link #getFilterId()}.
 */
public class ResponseFilterField
{
  private final Class<?> _filter;
  /**
   * A LinkedHashSet keeps the order in which fields were first added and keeps a duplicate name
   * only once.
   */
  private final Set<String> _fields = new LinkedHashSet<String>();

  public ResponseFilterField(Class<?> filter)
  {
    // Rejected here because the filter id is built from the type's name.
    if (filter == null)
    {
      throw new IllegalArgumentException("filter type must not be null");
    }
    _filter = filter;
  }

  /**
   * @return the id under which the fields of a type are kept: the type's name
   */
  public static String getFilterId(Class<?> filter)
  {
    // Class.getName uses '$' for nested types, e.g.
    // "...CustomJsonResponseFilterUtilTest$CourseView".
    return filter.getName();
  }

  public String getFilterId()
  {
    return getFilterId(_filter);
  }

  /**
   * @return the type whose fields these are
   */
  public Class<?> getFilter()
  {
    return _filter;
  }

  /**
   * @return the field names; the set is live, changes to it change this filter field
   */
  public Set<String> getFields()
  {
    return _fields;
  }

  public void addField(String field)
  {
    _fields.add(field);
  }

  public void addFields(Collection<String> fields)
  {
    _fields.addAll(fields);
  }

  public void removeField(String field)
  {
    _fields.remove(field);
  }

  @Override
  public String toString()
  {
    // Prints the id followed by the set, e.g. "java.lang.String[id, name]".
    return getFilterId() + _fields;
  }
}
