package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.validator.ValidationError;

import java.util.List;

/**
 * Checks the values of a report's parameters before the report runs.
 */
public interface ParameterValidator
{
  /** @return the errors found (empty or null when the values are fine) */
  List<ValidationError> validateParameters( ReportParameters parameters );
}
