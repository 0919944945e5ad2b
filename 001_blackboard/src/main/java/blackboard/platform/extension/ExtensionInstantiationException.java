package blackboard.platform.extension;

/**
 * Thrown when the instance of an extension cannot be created. Unchecked: extension instances are
 * made inside caches and lambdas that declare no checked exception.
 */
public class ExtensionInstantiationException extends RuntimeException
{
  /**
   * Fixed so the serialized form stays compatible across builds of this class.
   */
  private static final long serialVersionUID = 1L;

  public ExtensionInstantiationException(String message)
  {
    super(message);
  }

  public ExtensionInstantiationException(Throwable cause)
  {
    super(cause);
  }
}
