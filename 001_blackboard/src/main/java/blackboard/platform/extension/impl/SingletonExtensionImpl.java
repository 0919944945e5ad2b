package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * Allows clients to treat a given ExtenisionImpl as a singleton
 * 
 */
public class SingletonExtensionImpl implements ExtensionDefinition {
  /**
   * A single fixed key makes the cache hold at most one instance.
   */
  private static final String SINGLETON_KEY = "singleton.key";
  private final LoadingCache<String, Object> _singletonCache;
  private final ExtensionDefinition _delegate;
  private boolean _invalid;
  
  public SingletonExtensionImpl(ExtensionDefinition delegate) {
    _delegate = delegate;
    _singletonCache = CacheBuilder.newBuilder()
                                  .build(new CacheLoader<String, Object>() {
                                    @Override
                                    public Object load(String key) {
                                      // The loader runs once per load, so concurrent first calls
                                      // share a single delegate instantiation.
                                      Object newInstance = _delegate.newInstance();
                                      if(newInstance == null) {
                                        // Guava caches reject null values; failing here leaves the
                                        // cache empty, so the next call tries again.
                                        throw new ExtensionInstantiationException("Instance for " + _delegate.getExtensionPointIdentifier() + " is null, not caching");
                                      }
                                      return newInstance;
                                    }});
  }
  
  @Override
  public ExtensionPoint getExtensionPoint() {
    return _delegate.getExtensionPoint();
  }

  @Override
  public String getExtensionPointIdentifier() {
    return _delegate.getExtensionPointIdentifier();
  }

  @Override
  public Module getModule() {
    return _delegate.getModule();
  }

  @Override
  public String getModuleIdentifier() {
    return _delegate.getModuleIdentifier();
  }

  @Override
  public String getUniqueIdentifier() {
    return _delegate.getUniqueIdentifier();
  }

  @Override
  public Properties getProperties() {
    return _delegate.getProperties();
  }

  @Override
  public Object newInstance() throws ExtensionInstantiationException {
    // Checked before the cache is read. Once invalidated, the extension can never reload, even
    // though invalidateAll empties the cache.
    if(_invalid) {
      String msg = "This extension is invalid. Please ensure that your code is not holding extension references longer than necessary.";
      throw new ExtensionInstantiationException(msg);
    }
    
    try {
      return _singletonCache.get(SINGLETON_KEY);
    } catch(ExecutionException | UncheckedExecutionException e) {
      Throwable cause = e.getCause();
      // if we have a cause, and its an EIE, throw the cause so we only get one layer of EIE
      // having more than one layer is confusing for people
      if(cause != null) {
        // The delegate's instantiation error is rethrown unwrapped from Guava's execution
        // exception.
        Throwables.throwIfInstanceOf(cause, ExtensionInstantiationException.class);
      }
      // I'm pretty sure we will never get here, but if we do lets wrap the exception in something else
      throw new IllegalStateException("ExtensionInstantiationException not cause of load failure. Exception was " + cause, e);
    }
  }

  @Override
  public boolean isFromPlugin() {
    return _delegate.isFromPlugin();
  }

  @Override
  public ExtensionSourceInfo getSourceInfo() {
    return _delegate.getSourceInfo();
  }
  
  @Override
  public boolean isSingleton() {
    // Always true, whatever the delegate reports.
    return true;
  }

  @Override
  public ExtensionSource getSource() {
    return _delegate.getSource();
  }

  @Override
  public ExtensionImplTemplate getTemplate() {
    return _delegate.getTemplate();
  }

  /**
   * Invalidates the cached instance of this singleton. After calling this method, calls to {@link #newInstance()} will fail.
   */
  public void invalidate() {
    // Set before the cache is cleared, so a new call sees the flag rather than loading a fresh
    // instance. The field is not volatile, so other threads may not see it at once.
    _invalid = true;
    _singletonCache.invalidateAll();
  }
}
