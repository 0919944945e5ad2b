package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

/**
 * A course picker (or an organization picker, for organization reports) for the course id
 * parameter.
 */
public class SelectCourseIdPrompt extends AbstractPrompt
{
  /**
   * False unless setForOrganization is called, so the picker lists courses by default.
   */
  private boolean _forOrganization;
  private String _value;

  public SelectCourseIdPrompt( ParameterInfo info, Id reportDefinitionId )
  {
    super( info, reportDefinitionId );
    // Starts as the parameter's default value; nothing here changes it afterwards.
    _value = info.getDefaultValue();
  }

  /** @return true when the picker lists organizations instead of courses */
  public boolean isForOrganization()
  {
    return _forOrganization;
  }

  public void setForOrganization( boolean forOrganization )
  {
    _forOrganization = forOrganization;
  }

  @Override
  public String getValue()
  {
    return _value;
  }
}
