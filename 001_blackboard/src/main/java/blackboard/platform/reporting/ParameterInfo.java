/*
 * A mutable description of one report parameter with no checks on its setters. The nested Type
 * enum ties each parameter type to the Java class its values convert to. Parent and child links
 * chain the parameters of one cascading group. ReportParameters reads the name and default value,
 * storing the default string unconverted as the parameter's starting value.
 */
package blackboard.platform.reporting;

/**
 * Description of one report parameter as the report provider declares it: name, texts, type,
 * default, and its place in a cascading group (parent and child parameters).
 */
public class ParameterInfo
{
  /** Parameter types, each with the Java class its values convert to. */
  public enum Type
  {
    String(java.lang.String.class),
    Integer(java.lang.Integer.class),
    /**
     * Number values convert to Double, so whole and decimal numbers share one class.
     */
    Number(java.lang.Double.class),
    Date(java.util.Date.class),
    /**
     * Time and DateTime use the java.sql classes, while Date uses java.util.Date.
     */
    Time(java.sql.Time.class),
    DateTime(java.sql.Timestamp.class),
    Boolean(java.lang.Boolean.class);

    private final Class<?> _javaClass;

    private Type(Class<?> javaClass)
    {
      _javaClass = javaClass;
    }

    public Class<?> getJavaClass()
    {
      return _javaClass;
    }
  }

  private String _name;
  private String _description;
  private String _promptText;
  /**
   * A parameter whose type is never set is treated as a String.
   */
  private Type _type = Type.String;
  /**
   * Kept as text whatever the type; nothing here converts it to the type's Java class.
   */
  private String _defaultValue;
  private boolean _required;
  private boolean _multiSelect;
  private boolean _cascadingParam;
  private String _cascadingParamGrpName;
  /**
   * Parent and child are set independently: setting one side does not set the other, so both ends
   * must be linked by the caller.
   */
  private ParameterInfo _parentInfo;
  private ParameterInfo _childInfo;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public String getPromptText()
  {
    return _promptText;
  }

  public void setPromptText(String promptText)
  {
    _promptText = promptText;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }

  public void setDefaultValue(String defaultValue)
  {
    _defaultValue = defaultValue;
  }

  public boolean isRequired()
  {
    return _required;
  }

  public void setRequired(boolean required)
  {
    _required = required;
  }

  public boolean isMultiSelect()
  {
    return _multiSelect;
  }

  public void setMultiSelect(boolean multiSelect)
  {
    _multiSelect = multiSelect;
  }

  public boolean isCascadingParam()
  {
    return _cascadingParam;
  }

  public void setCascadingParam(boolean cascadingParam)
  {
    _cascadingParam = cascadingParam;
  }

  public String getCascadingParamGrpName()
  {
    return _cascadingParamGrpName;
  }

  public void setCascadingParamGrpName(String cascadingParamGrpName)
  {
    _cascadingParamGrpName = cascadingParamGrpName;
  }

  public ParameterInfo getParentInfo()
  {
    return _parentInfo;
  }

  public void setParentInfo(ParameterInfo parentInfo)
  {
    _parentInfo = parentInfo;
  }

  public ParameterInfo getChildInfo()
  {
    return _childInfo;
  }

  public void setChildInfo(ParameterInfo childInfo)
  {
    _childInfo = childInfo;
  }
}
