package blackboard.base;

/**
 * Supplies the instance of a type, e.g. the shared manager behind an interface's Factory field.
 */
public interface IFactory<T>
{
  /**
   * @return the instance
   */
  T getInstance();
}
