package blackboard.platform.impl;

import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManager;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Licence manager answering from the installation's licence file, named by the setting
 * {@link BbConfig#LICENSEFILE_PATH} (relative to the home folder; by default
 * {@value #DEFAULT_LICENSE_FILE}).
 * <p>
 * No licence file ships with this project, and the means to verify a licence's signature are not part
 * of it either: a missing file licenses nothing, and a file that is present cannot be verified, so it
 * licenses nothing too. Licensed-only paths therefore run up to their licence check and stop there.
 */
public class LicenseManagerImpl implements LicenseManager
{
  /** Licence file used when the setting is absent, relative to the home folder. */
  public static final String DEFAULT_LICENSE_FILE = "config/license/blackboard-license.xml";

  /** Name of the product, without its licensed editions. */
  public static final String PRODUCT_NAME = "Learning Management System";

  private final Set<LicenseComponent> _licensed;

  public LicenseManagerImpl()
  {
    // The licence is read once, at construction. A later change to the file or the setting needs a
    // new instance.
    _licensed = Collections.unmodifiableSet(readLicence());
  }

  private static Set<LicenseComponent> readLicence()
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    String path = config.getBbProperty(BbConfig.LICENSEFILE_PATH, DEFAULT_LICENSE_FILE);
    File file = new File(path);
    // A relative path is resolved against the home folder from the configuration, not against the
    // working directory.
    if (!file.isAbsolute())
    {
      file = new File(config.getBlackboardDir(), path);
    }
    // Both branches only log a message; they exist so the log tells a missing file apart from a
    // present one.
    if (!file.isFile())
    {
      LogServiceFactory.getInstance().logInfo("No licence file at " + file + "; no component is licensed");
    }
    else
    {
      LogServiceFactory.getInstance().logWarning("Licence file " + file
                                                 + " cannot be verified by this installation; no component is licensed");
    }
    // Always empty: isLicensed is false for every component, assertIsLicensed always throws, and
    // getLongProductName lists no editions.
    return EnumSet.noneOf(LicenseComponent.class);
  }

  @Override
  public boolean isLicensed(LicenseComponent component)
  {
    return _licensed.contains(component);
  }

  @Override
  public void assertIsLicensed(LicenseComponent component) throws LicenseException
  {
    if (!isLicensed(component))
    {
      throw new LicenseException("The licence does not include " + component.getName());
    }
  }

  @Override
  public void runtimeAssertIsLicensed(String componentName)
  {
    // A name that fromName rejects becomes a LicenseException, so callers see the same exception
    // type as for an unlicensed component.
    LicenseComponent component;
    try
    {
      component = LicenseComponent.fromName(componentName);
    }
    catch (IllegalArgumentException e)
    {
      throw new LicenseException("Unknown licence component " + componentName, e);
    }
    assertIsLicensed(component);
  }

  /**
   * @return the setting {@link BbConfig#VERSION_NUMBER}, or the implementation version of the
   *         platform's jar when the setting is absent
   */
  @Override
  public String getBuildNumber()
  {
    String version = ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.VERSION_NUMBER);
    // A blank setting counts as absent. The fallback is the jar manifest's implementation version,
    // which is null when the manifest has none.
    if (version == null || version.trim().length() == 0)
    {
      version = LicenseManagerImpl.class.getPackage().getImplementationVersion();
    }
    if (version == null)
    {
      throw new IllegalStateException("No build number: set " + BbConfig.VERSION_NUMBER + " in config/bb-config.properties");
    }
    // Trimmed, so spaces around the setting do not reach callers.
    return version.trim();
  }

  /**
   * @return {@value #PRODUCT_NAME}, followed by the licensed editions in parentheses when the
   *         licence covers any
   */
  @Override
  public String getLongProductName()
  {
    StringBuilder name = new StringBuilder(PRODUCT_NAME);
    StringBuilder editions = new StringBuilder();
    // For example, editions A and B give "Learning Management System (A, B)". With an empty set
    // the name is PRODUCT_NAME alone.
    for (LicenseComponent component : _licensed)
    {
      if (editions.length() > 0)
      {
        editions.append(", ");
      }
      editions.append(component.getName());
    }
    if (editions.length() > 0)
    {
      name.append(" (").append(editions).append(')');
    }
    return name.toString();
  }
}
