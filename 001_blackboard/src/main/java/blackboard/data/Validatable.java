package blackboard.data;

/**
 * An object that can check its own values before it is saved.
 */
public interface Validatable
{
  /**
   * @throws ValidationException when a value is missing or invalid
   */
  public void validate() throws ValidationException;
}
