/*
 * Registers a plug-in extension source that holds two GDPR exporter implementations for the same
 * point: a direct one and one made by a transaction factory. The test then looks the point's
 * extensions up twice from the registry; the plug-in ones come back as dynamic proxies, while the
 * built-in one comes back unwrapped. It calls the proxies under a foreign context class loader and
 * reads the shared CALLS list to see which instance ran and with which loader. The source is added
 * before all tests and removed after them.
 */
package blackboard.platform.extension.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.platform.GdprExporter;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Extensions that a plug-in source adds reach callers of the registry through ExtensionImpl,
 * SingletonExtensionImpl, ExtensionProxyFactory and ExtensionTransactionFactory.
 */
public class ExtensionImplTest
{
  /** Records, per call, the exporter instance and the context class loader it ran with. */
  static final List<Object> CALLS = new ArrayList<>();

  /**
   * Each call appends two entries, the instance and then the loader, so the n-th call's instance
   * sits at index 2n and its loader at 2n+1.
   */
  public static class RecordingExporter implements GdprExporter
  {
    @Override
    public void execute(User usr, File outputFile)
    {
      CALLS.add(this);
      CALLS.add(Thread.currentThread().getContextClassLoader());
    }
  }

  /** Made through ExtensionTransactionFactory: the point's interface, wrapped in a transaction proxy. */
  public static class TransactionalExporterFactory extends ExtensionTransactionFactory<RecordingExporter>
  {
    @Override
    protected Class<RecordingExporter> getExtensionClass()
    {
      // The class the factory is asked to make; the test later checks that its proxy ran a
      // RecordingExporter.
      return RecordingExporter.class;
    }
  }

  private static final ExtensionSourceInfo INFO = new ExtensionSourceInfo()
  {
    public String getVendorId() { return "test"; }
    public String getHandle() { return "exporters"; }
    public String getContextPath() { return "/webapps/test-exporters"; }
    public File getWebappDir() { return new File("."); }
  };

  private static ExtensionSource _source;

  @BeforeAll
  static void addPlugInSource() throws Exception
  {
    PlatformTestSupport.start();
    Properties direct = new Properties();
    // Names the implementation class the template stands for.
    direct.setProperty(ExtensionImplTemplate.CLASS_PROPERTY, RecordingExporter.class.getName());
    Properties transactional = new Properties();
    transactional.setProperty(ExtensionImplTemplate.CLASS_PROPERTY, TransactionalExporterFactory.class.getName());
    // Both templates share the module and the point; the boolean is true only for the direct
    // exporter, the one the test expects to act as a single shared instance.
    List<ExtensionImplTemplate> templates = Arrays.asList(
        new ExtensionImplTemplate("test-exporters", "test.directExporter", GdprExporter.EXTENSION_POINT, true, direct),
        new ExtensionImplTemplate("test-exporters", "test.transactionalExporter", GdprExporter.EXTENSION_POINT, false,
                                  transactional));
    // Has no URLs of its own and delegates to the test's loader, so it finds the same classes
    // while being a separate loader object.
    ClassLoader pluginLoader = new URLClassLoader(new URL[0], ExtensionImplTest.class.getClassLoader());
    _source = new SimpleExtensionSource(Arrays.asList(new ModuleTemplate("test-exporters", templates)), pluginLoader, INFO);
    // Added to the shared extension manager, which is why teardown removes it again.
    ExtensionManagerImpl.getInstance().addExtensionSource(_source);
  }

  @AfterAll
  static void removePlugInSource()
  {
    ExtensionManagerImpl.getInstance().removeExtensionSource(_source);
  }

  @Test
  void plugInExtensionsAreProxiedSharedAndTransactional() throws Exception
  {
    // Two look-ups, so that instances from each can be compared.
    Collection<GdprExporter> first = ExtensionRegistryFactory.getInstance().getExtensions(GdprExporter.EXTENSION_POINT, true);
    Collection<GdprExporter> second = ExtensionRegistryFactory.getInstance().getExtensions(GdprExporter.EXTENSION_POINT, true);
    List<GdprExporter> plugIn = new ArrayList<>();
    for (GdprExporter e : first)
    {
      // Only proxy classes are taken as plug-in extensions.
      if (Proxy.isProxyClass(e.getClass()))
      {
        plugIn.add(e);
      }
    }
    assertEquals(2, plugIn.size(), "the built-in exporter is given as it is, both plug-in ones proxied");

    // A loader with no parent and no URLs, unrelated to the test's, used to show that each call
    // swaps the context loader and restores it afterwards.
    ClassLoader other = new URLClassLoader(new URL[0], null);
    Thread.currentThread().setContextClassLoader(other);
    try
    {
      CALLS.clear();
      // Calls the first plug-in proxy from the first look-up, then the element two from the end of
      // the second look-up, which the test takes to be the same extension; their instances land at
      // indexes 0 and 2.
      plugIn.get(0).execute(null, null);
      ((List<GdprExporter>) new ArrayList<>(second)).get(first.size() - 2).execute(null, null);
      // the singleton's one instance serves both look-ups, called with its own class loader
      assertSame(CALLS.get(0), CALLS.get(2));
      // During the call the context loader was the exporter class's loader, not the foreign one.
      assertSame(RecordingExporter.class.getClassLoader(), CALLS.get(1));
      // After the call the foreign loader is back in place.
      assertSame(other, Thread.currentThread().getContextClassLoader());

      CALLS.clear();
      // The second plug-in proxy, from the transaction factory.
      plugIn.get(1).execute(null, null);
      assertTrue(CALLS.get(0) instanceof RecordingExporter, "the transaction factory's proxy calls the made exporter");
    }
    finally
    {
      // Restores the test's own loader whether or not the assertions passed.
      Thread.currentThread().setContextClassLoader(ExtensionImplTest.class.getClassLoader());
    }
  }
}
