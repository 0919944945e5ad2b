package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

/**
 * Makes extension instances with the public no-argument constructor of the implementation class.
 *
 * @param <T> type of the instances
 */
public class SimpleExtensionFactory<T> implements ExtensionFactory<T>
{
  private final Class<? extends T> _implementationClass;

  public SimpleExtensionFactory(Class<? extends T> implementationClass)
  {
    _implementationClass = implementationClass;
  }

  @Override
  public T newInstance(Extension extension) throws Exception
  {
    // The extension argument is ignored. The no-argument constructor is found regardless of
    // access, but it must be accessible to be called. An exception thrown by the constructor
    // arrives wrapped in InvocationTargetException.
    return _implementationClass.getDeclaredConstructor().newInstance();
  }

  @Override
  public String toString()
  {
    return "SimpleExtensionFactory(" + _implementationClass.getName() + ")";
  }
}
