/*
 * An immutable value whose equality and hash code both cover all three fields, so it can serve as
 * a key in hash maps and sets.
 */
package blackboard.platform.reporting;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * A value given to one parameter of a report definition.
 */
public class ReportDefinitionParameterValue
{
  private final Id _reportDefinitionId;
  private final String _name;
  private final String _value;

  public ReportDefinitionParameterValue(Id reportDefinitionId, String name, String value)
  {
    _reportDefinitionId = reportDefinitionId;
    _name = name;
    _value = value;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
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
  public boolean equals(Object o)
  {
    // The instanceof test also rejects null.
    if (!(o instanceof ReportDefinitionParameterValue))
    {
      return false;
    }
    ReportDefinitionParameterValue other = (ReportDefinitionParameterValue) o;
    // Objects.equals tolerates null fields. For example, two values with the same definition id
    // and name but values "a" and "b" are unequal.
    return Objects.equals(_reportDefinitionId, other._reportDefinitionId) && Objects.equals(_name, other._name)
           && Objects.equals(_value, other._value);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_reportDefinitionId, _name, _value);
  }
}
