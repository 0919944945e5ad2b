package blackboard.platform.servlet;

import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletConfig;

/**
 * What the platform needs from the servlet container it runs in to install plug-ins: deploying and
 * removing their web applications, their class loaders, the registration of their extensions and
 * of their extended libraries. {@link NullContainerAdapter} stands for "no container" (command line).
 */
public interface ContainerAdapter
{
  /**
   * Called once with the configuration of the servlet that starts the platform.
   */
  void init(ServletConfig cfg);

  /**
   * Deploys a plug-in's web application.
   *
   * @param dir the application's folder
   * @param name its context name
   * @param sourceInfo the plug-in
   */
  void registerWebApp(File dir, String name, ExtensionSourceInfo sourceInfo) throws IOException;

  /**
   * Deploys a plug-in's web application with the libraries of other applications it depends on and
   * the packages it provides to them.
   */
  void registerWebApp(File dir, String name, ExtensionSourceInfo sourceInfo, Collection<String> dependencyPaths,
                      Collection<String> providedPackages, boolean requiresBeanInfo) throws IOException;

  /**
   * Removes a plug-in's web application and closes its class loaders.
   */
  void removeWebApp(File dir, String name);

  /**
   * @return the container's working folder of the application (compiled pages...)
   */
  File getWorkingDir(String name);

  /**
   * @return the class loader of the application at the context path, or null when there is none
   */
  ClassLoader getClassLoader(String contextPath);

  /**
   * Makes a plug-in's extensions available.
   */
  void registerExtensions(List<ModuleTemplate> templates, ExtensionSourceInfo pluginInfo);

  /**
   * Withdraws a plug-in's extensions.
   */
  void unregisterExtensions(List<ModuleTemplate> templates, ExtensionSourceInfo pluginInfo);

  /**
   * Registers the extended libraries (jars shared across contexts) of the application at the context
   * path.
   */
  void registerExtendedLibraries(String contextPath, File rootDir, Collection<String> providedPackages);

  /**
   * @return the context paths of the deployed applications
   */
  List<String> getContextPaths();

  /**
   * @return how the container set up the application at the context path, when it knows it
   */
  Optional<ExtendedContextConfig> getContextConfig(String contextPath);

  /**
   * @param ignoreMissing true to skip extensions whose classes cannot be found instead of failing
   */
  void setIgnoreMissing(boolean ignoreMissing);
}
