package blackboard.platform.reporting.service;

import blackboard.platform.reporting.prompt.Prompt;

import java.util.List;

/**
 * A prompt builder that also adds prompts of its own, for values the report does not declare,
 * placed before or after the report's prompts.
 */
public interface ExtraPromptBuilder extends PromptBuilder
{
  /** Where an extra prompt goes among the report's prompts. */
  public enum Order
  {
    Before, After
  }

  /**
   * The prompts added beyond the report's own; getRenderOrder places each by name.
   */
  List<Prompt> getExtraPrompts();

  /** @return where the extra prompt of that name goes */
  Order getRenderOrder( String name );
}
