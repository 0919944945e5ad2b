package blackboard.platform.reporting.prompt;

import blackboard.persist.Id;

/**
 * One field of a report's prompt page, asking for the value of a parameter.
 */
public interface Prompt
{
  /** @return the name of the parameter it asks for */
  String getName();

  /** @return the label (may be a bundle key) */
  String getLabel();

  /** @return the help text (may be a bundle key) */
  String getHelpText();

  /** @return the current value as the field shows it, or null */
  String getValue();

  /**
   * True when the parameter must have a non-empty value; RequiredValidator reports it otherwise.
   */
  boolean isRequired();

  /** @return the report definition the prompt belongs to */
  Id getReportDefinitionId();
}
