/*
 * Prompt whose value is any object given at construction, exposed through its string form.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

/**
 * A text box, holding the parameter's current value.
 */
public class TextInputPrompt extends AbstractPrompt
{
  private final Object _value;

  public TextInputPrompt( ParameterInfo info, Object value, Id reportDefinitionId )
  {
    super( info, reportDefinitionId );
    _value = value;
  }

  @Override
  public String getValue()
  {
    // A null value stays null rather than becoming the text "null".
    return _value == null ? null : String.valueOf( _value );
  }
}
