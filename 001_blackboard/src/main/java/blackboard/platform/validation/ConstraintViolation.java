package blackboard.platform.validation;

import java.lang.annotation.Annotation;

/**
 * One failed constraint found by the validator: which property of which object broke which
 * constraint, with the (localized) message.
 */
public class ConstraintViolation
{
  /**
   * All fields are final and set once in the constructor.
   */
  private final Object _bean;
  private final String _propertyName;
  private final Object _invalidValue;
  private final Annotation _constraint;
  private final String _message;

  /**
   * The message is the final text, already looked up and formatted; nothing here localizes it.
   */
  public ConstraintViolation(Object bean, String propertyName, Object invalidValue, Annotation constraint,
                             String message)
  {
    _bean = bean;
    _propertyName = propertyName;
    _invalidValue = invalidValue;
    _constraint = constraint;
    _message = message;
  }

  /**
   * @return the validated object
   */
  public Object getBean()
  {
    return _bean;
  }

  /**
   * @return the name of the property (e.g. "Title" for getTitle)
   */
  public String getPropertyName()
  {
    return _propertyName;
  }

  /**
   * @return the value that broke the constraint
   */
  public Object getInvalidValue()
  {
    return _invalidValue;
  }

  /**
   * @return the constraint annotation
   */
  public Annotation getConstraint()
  {
    return _constraint;
  }

  /**
   * @return the message describing the violation
   */
  public String getMessage()
  {
    return _message;
  }

  @Override
  public String toString()
  {
    // For example "Title: " followed by the message; the object and the value are left out.
    return _propertyName + ": " + _message;
  }
}
