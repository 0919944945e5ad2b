package blackboard.platform.extension;

/**
 * Creates the instance of an extension, for extensions that are not built by their no-argument
 * constructor.
 *
 * @param <T> type of the instances
 */
public interface ExtensionFactory<T>
{
  /**
   * @param extension the extension to create an instance of
   * @return the instance
   * @throws Exception if the instance cannot be created
   */
  T newInstance(Extension extension) throws Exception;
}
