package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;

/**
 * Builds the prompt that asks the user for one report parameter. Builders registered at the
 * extension point blackboard.platform.customReportPrompt are asked first.
 */
public interface PromptBuilder extends ParameterHandler
{
  /** @return the prompt for the parameter, or null when this builder does not handle it */
  Prompt getPrompt( ParameterInfo info, ReportParameters parameters, ReportDefinition def );
}
