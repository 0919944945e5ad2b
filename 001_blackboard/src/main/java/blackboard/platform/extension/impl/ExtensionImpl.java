package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.util.ExceptionUtil;
import blackboard.util.ThreadUtil;

import com.google.common.base.MoreObjects;

import java.util.Properties;

/**
 * ExtensionImpl is a simple value object describing a single extension.
 *
 */
public class ExtensionImpl extends AbstractModuleContribution implements ExtensionDefinition {
  private final String _extensionPointId;
  private final ExtensionFactory<?> _extensionFactory;
  private final Properties _properties;
  private final boolean _singleton;
  private final ExtensionImplTemplate _template;
  private final ExtensionSource _source;

  /**
   * Creates a new instance of this Extension object.
   *
   * @param em <code>ExtensionManager</code> instance delivering this
   *          extension.
   * @param moduleId the identifier of the module to which this object
   *          contributes.
   * @param id the unique environment-wide identifier of this object.
   * @param pointId the identifier of the extension point that declares this
   *          extension.
   * @param ef specified <code>ExtensionFactory</code> instance.
   * @param properties a <code>Properties</code> block.
   * @param pluginInfo an <code>ExtensionSourceInfo</code> that corresponds
   *          to the source of this module contribution, or
   *          <code>null</code> for built-in contributions.
   */
  public ExtensionImpl(ExtensionManager em, String moduleId, String id, String pointId, ExtensionFactory<?> ef,
                       Properties properties, ExtensionSourceInfo pluginInfo, boolean singleton) {
    // Delegates with no template and no source, so newInstance always builds directly without
    // switching the context class loader.
    this(em, moduleId, id, pointId, ef, properties, pluginInfo, singleton, null, null);
  }

  /**
   * Creates a full extension.
   * @param em <code>ExtensionManager</code> instance delivering this
   *          extension.
   * @param moduleId the identifier of the module to which this object
   *          contributes.
   * @param id the unique environment-wide identifier of this object.
   * @param pointId the identifier of the extension point that declares this
   *          extension.
   * @param ef specified <code>ExtensionFactory</code> instance.
   * @param properties a <code>Properties</code> block.
   * @param pluginInfo an <code>ExtensionSourceInfo</code> that corresponds
   *          to the source of this module contribution, or
   *          <code>null</code> for built-in contributions.
   * @param singleton Whether this extension is a singleton.
   * @param template The tempalte this extension uses.
   * @param source The source that contained this extension.
   */
  public ExtensionImpl(ExtensionManager em, String moduleId, String id, String pointId, ExtensionFactory<?> ef,
          Properties properties, ExtensionSourceInfo pluginInfo, boolean singleton, ExtensionImplTemplate template,
          ExtensionSource source) {
    super(em, moduleId, id, pluginInfo);
    _extensionPointId = pointId;
    _extensionFactory = ef;
    _properties = properties;
    _singleton = singleton;
    _template = template;
    _source = source;
  }

  /**
   * Takes every identifying value from the template and the source, so neither may be null here;
   * the source's info becomes the plugin info.
   */
  public ExtensionImpl(ExtensionManager em, ExtensionImplTemplate template, ExtensionFactory<?> ef, ExtensionSource source) {
    this(em, template.getModule(), template.getId(), template.getPoint(), ef, template.getConfig(), source.getInfo(),
            template.isSingleton(), template, source);
  }

  @Override
  public ExtensionSource getSource() {
    return _source;
  }

  @Override
  public ExtensionImplTemplate getTemplate() {
    return _template;
  }

  @Override
  public boolean isSingleton() {
    return _singleton;
  }
  
  @Override
  public ExtensionPoint getExtensionPoint() {
    // Looked up on each call instead of being cached, so the result follows whatever point the
    // manager holds for this id now.
    return getExtensionManager().getExtensionPoint(_extensionPointId);
  }

  private Object createInstance() throws ExtensionInstantiationException {
    // we don't really know what is going to go wrong here...so...let's just *try* it.
    try {
      // The factory receives this definition, so it can read the properties and template while
      // building the instance.
      return _extensionFactory.newInstance(this);
    } catch (ExtensionInstantiationException err) {
      // Rethrown as is so that a factory's own instantiation error is not wrapped a second time.
      throw err;
    } catch (Exception err) {
      throw new ExtensionInstantiationException(err);
    }
  }

  @Override
  public Object newInstance() throws ExtensionInstantiationException {
    // Built-in extensions, or sources with no loader, are created on the caller's current context
    // class loader.
    if (_source == null || _source.getClassLoader() == null) {
      return createInstance();
    }

    try {
      // The source's loader is made the context class loader only for the length of the factory
      // call, so the factory can resolve classes from the plugin.
      return ThreadUtil.callWithContextClassLoader(() -> createInstance(), _source.getClassLoader());
    } catch (ExtensionInstantiationException err) {
      throw err;
    } catch (Throwable t) {
      // Thread death is handed back to the utility before wrapping, so it is not swallowed inside
      // an instantiation exception.
      ExceptionUtil.checkForThreadDeath(t);
      throw new ExtensionInstantiationException(t);
    }
  }

  @Override
  public Properties getProperties() {
    return _properties;
  }

  @Override
  public String getExtensionPointIdentifier() {
    return _extensionPointId;
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("extensionPointId", _extensionPointId);
    helper.add("extensionFactory", _extensionFactory);
    helper.add("properties", _properties);
    helper.add("singleton", _singleton);
    helper.add("template", _template);
    helper.add("source", _source);
    return helper.toString();
  }
}
