/*
 * Checks a report's parameters for required ones left blank and yields one error for each,
 * carrying the parameter's prompt text (or its name when that text is empty) and a fixed message
 * key. The validator keeps no state between calls, so one shared instance serves every caller.
 */
package blackboard.platform.reporting.prompt.validator;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports every required parameter that has no value (or an empty one).
 */
public class RequiredValidator implements ParameterValidator
{
  /** Bundle key of the error message. */
  public static final String REQUIRED_MESSAGE_KEY = "reporting.parameter.required";

  private static final RequiredValidator INSTANCE = new RequiredValidator();

  public static RequiredValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public List<ValidationError> validateParameters( ReportParameters parameters )
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    // Walks the parameter names the ReportParameters yields; the returned list is empty, never
    // null, when nothing is missing.
    for ( String name : parameters )
    {
      ParameterInfo info = parameters.getInfo( name );
      Object value = parameters.getValue( name );
      // Optional parameters are never flagged. A value counts as missing when it is null or its
      // string form is empty; a required value of 0 becomes "0" and passes.
      if ( info.isRequired() && ( value == null || StringUtil.isEmpty( String.valueOf( value ) ) ) )
      {
        // Falls back to the parameter name, so an error always has a label even when no prompt
        // text exists.
        String label = StringUtil.notEmpty( info.getPromptText() ) ? info.getPromptText() : name;
        errors.add( new SimpleValidationError( label, REQUIRED_MESSAGE_KEY ) );
      }
    }
    return errors;
  }

  private static class SimpleValidationError implements ValidationError
  {
    private final String _parameterName;
    private final String _errorMessage;

    SimpleValidationError( String parameterName, String errorMessage )
    {
      _parameterName = parameterName;
      _errorMessage = errorMessage;
    }

    @Override
    public String getParameterName()
    {
      return _parameterName;
    }

    @Override
    public String getErrorMessage()
    {
      return _errorMessage;
    }
  }
}
