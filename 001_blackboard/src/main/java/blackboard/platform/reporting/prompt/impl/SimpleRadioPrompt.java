package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.service.impl.ChoiceMap;

/**
 * Radio buttons for the choices the report offers for the parameter (a single-selection list shown
 * as buttons); the first choice is preselected.
 */
public class SimpleRadioPrompt extends SimpleSelectPrompt
{
  /**
   * Only the rendering differs; the value is still the first choice, taken from
   * SimpleSelectPrompt.
   */
  public SimpleRadioPrompt( ParameterInfo info, ChoiceMap choices, Id reportDefinitionId )
  {
    super( info, choices, reportDefinitionId );
  }
}
