package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.service.impl.ChoiceMap;

/**
 * A drop-down list of the choices the report offers for the parameter; the first choice is
 * preselected.
 */
public class SimpleSelectPrompt extends AbstractPrompt
{
  private final ChoiceMap _choices;

  public SimpleSelectPrompt( ParameterInfo info, ChoiceMap choices, Id reportDefinitionId )
  {
    super( info, reportDefinitionId );
    _choices = choices;
  }

  public ChoiceMap getChoices()
  {
    return _choices;
  }

  @Override
  public String getValue()
  {
    // The first key of the choice map, so its iteration order decides the preselected choice; no
    // choices gives null.
    return _choices.isEmpty() ? null : _choices.keySet().iterator().next();
  }
}
