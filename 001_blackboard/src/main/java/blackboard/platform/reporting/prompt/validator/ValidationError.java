package blackboard.platform.reporting.prompt.validator;

/**
 * A problem with the value of one report parameter. Both texts may be bundle keys of the report
 * package's common bundle.
 */
public interface ValidationError
{
  /**
   * The prompt text or parameter name the error is about.
   */
  String getParameterName();

  String getErrorMessage();
}
