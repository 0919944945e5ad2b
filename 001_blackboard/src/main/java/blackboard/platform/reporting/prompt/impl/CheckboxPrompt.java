/*
 * Prompt for a boolean parameter that keeps the check state fixed at construction and reports that
 * state as its value text.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

/**
 * A check box for a boolean parameter.
 */
public class CheckboxPrompt extends AbstractPrompt
{
  private final boolean _checked;

  public CheckboxPrompt( ParameterInfo info, boolean checked, Id reportDefinitionId )
  {
    super( info, reportDefinitionId );
    _checked = checked;
  }

  public boolean isChecked()
  {
    return _checked;
  }

  @Override
  public String getValue()
  {
    // Gives "true" or "false", the text form of the state.
    return String.valueOf( _checked );
  }
}
