package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;

import java.util.Map;

/**
 * Custom handling of a report's parameters: sets parameter values from submitted values.
 */
public interface ParameterHandler
{
  /**
   * @param parameters the report's parameters to fill
   * @param values submitted values by parameter name
   */
  void setParameters( ReportParameters parameters, Map<String, Object> values );
}
