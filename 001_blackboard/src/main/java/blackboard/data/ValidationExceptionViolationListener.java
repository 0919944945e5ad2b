package blackboard.data;

import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.ViolationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the constraint violations a validator finds and turns them into a
 * {@link ValidationException}, one warning per violation.
 */
public class ValidationExceptionViolationListener implements ViolationListener
{
  private final List<ConstraintViolation> _violations = new ArrayList<ConstraintViolation>();

  @Override
  public void violationFound( ConstraintViolation violation )
  {
    _violations.add( violation );
  }

  /**
   * This is the listener's own list, in the order the violations were reported.
   */
  public List<ConstraintViolation> getViolations()
  {
    return _violations;
  }

  /**
   * Returns a ValidationException holding one warning (property name, message) per violation
   * found, or null when there was none.
   */
  public ValidationException getValidationException()
  {
    if ( _violations.isEmpty() )
    {
      return null;
    }
    // Each call builds a new exception, so two calls give two distinct objects holding equal
    // warnings.
    ValidationException ve = new ValidationException();
    for ( ConstraintViolation violation : _violations )
    {
      ve.addWarning( new ValidationWarning( violation.getPropertyName(), violation.getMessage() ) );
    }
    return ve;
  }

  /**
   * Throws when violations were found: a PersistenceRuntimeException with the message of the
   * first violation, caused by the ValidationException holding all of them.
   */
  public void handleViolations()
  {
    ValidationException ve = getValidationException();
    if ( ve != null )
    {
      // Index 0 exists here because ve is non-null only when the list is not empty.
      throw new PersistenceRuntimeException( _violations.get( 0 ).getMessage(), ve );
    }
  }
}
