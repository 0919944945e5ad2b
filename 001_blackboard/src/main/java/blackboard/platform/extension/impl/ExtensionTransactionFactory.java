package blackboard.platform.extension.impl;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

/**
 * Extension factory built off an interface, this will create an instance of the extension, wrap it in a proxy via
 * <code>TransactionInterfaceFactory</code> with a transactional instance, and returns it.  This wrapper requires a subclass
 * to return the correct implementation class for the extension point it's used for.
 *
 */
public abstract class ExtensionTransactionFactory<T> implements ExtensionFactory<T> {

  /**
   * Runs during field initialization, before the subclass constructor body, so getExtensionClass
   * must not rely on subclass fields.
   */
  private final SimpleExtensionFactory _delegate = new SimpleExtensionFactory(getExtensionClass());

  /**
   * Creates a new instance of the extension through the delegate factory and wraps it in a transactional proxy
   * for the extension point's type.
   *
   */
  @Override
  @SuppressWarnings("unchecked")
  public T newInstance(Extension extension) throws Exception {
    // The delegate's plain instance is wrapped with the point's type, not with getExtensionClass,
    // so the proxy exposes only the point's interface.
    return (T) TransactionInterfaceFactory
        .getInstance(extension.getExtensionPoint().getExtensionType(), _delegate.newInstance(extension));
  }

  /**
   * Returns the class object for the extension type that we want wrapped
   */
  protected abstract Class<T> getExtensionClass();
}
