package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.Prompt;

/**
 * What every prompt takes from the parameter it asks for: name, label (prompt text), help text
 * (description) and whether it is required.
 */
public abstract class AbstractPrompt implements Prompt
{
  /**
   * Read on every call; nothing from it is cached here.
   */
  private final ParameterInfo _info;
  private final Id _reportDefinitionId;

  /**
   * getValue is left to subclasses, since each kind of field holds its value differently.
   */
  protected AbstractPrompt( ParameterInfo info, Id reportDefinitionId )
  {
    _info = info;
    _reportDefinitionId = reportDefinitionId;
  }

  @Override
  public String getName()
  {
    return _info.getName();
  }

  @Override
  public String getLabel()
  {
    return _info.getPromptText();
  }

  @Override
  public String getHelpText()
  {
    return _info.getDescription();
  }

  @Override
  public boolean isRequired()
  {
    return _info.isRequired();
  }

  @Override
  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }
}
