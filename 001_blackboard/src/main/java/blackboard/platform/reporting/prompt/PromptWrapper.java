/*
 * Implements Prompt by forwarding every getter it overrides unchanged to a prompt given at
 * construction, so a subclass can override only the getters it needs to change and inherit the
 * rest.
 */
package blackboard.platform.reporting.prompt;

import blackboard.persist.Id;

/**
 * A prompt that hands every call to another prompt; subclasses change what they need.
 */
public class PromptWrapper implements Prompt
{
  /**
   * Never reassigned; a null delegate makes every getter throw NullPointerException.
   */
  private final Prompt _delegate;

  public PromptWrapper( Prompt delegate )
  {
    _delegate = delegate;
  }

  @Override
  public String getName()
  {
    return _delegate.getName();
  }

  @Override
  public String getLabel()
  {
    return _delegate.getLabel();
  }

  @Override
  public String getHelpText()
  {
    return _delegate.getHelpText();
  }

  @Override
  public String getValue()
  {
    return _delegate.getValue();
  }

  @Override
  public boolean isRequired()
  {
    return _delegate.isRequired();
  }

  @Override
  public Id getReportDefinitionId()
  {
    return _delegate.getReportDefinitionId();
  }
}
