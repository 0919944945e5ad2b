package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.install.CloneResetHandler;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.memory.PanicRoom;
import blackboard.util.memory.Panicable;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.ProxyHost;

public class GeneralUtil
{
  /**
   * Registry key under which the generated installation id is stored; the clone reset handler
   * below deletes this same key so a fresh id gets generated.
   */
  private static final String SYSTEM_INSTALLATION_ID_KEY = "blackboard.util.GeneralUtil.SYSTEM_INSTALLATION_ID";
  private static final String SYSTEM_INSTANCE_NAME_KEY = "register_name";
  private static final String SYSTEM_ADMIN_EMAIL_KEY = "sysadmin_email_designate";
  private static final String INSTITUTION_KEY = "local_institution_name";
  private static final String RELEASE_NUMBER_KEY = "release_number";

  /**
   * Get the unique system installation id. This id will be a string represented uuid if one did not exist previously
   */
  public static synchronized String getSystemInstallationId()
  {

    // first see if one has already been generated
    String systemId = SystemRegistryUtil.getRawString(SYSTEM_INSTALLATION_ID_KEY, null);
    // A raw null means no id was ever stored. An empty string is kept and returned as the id, not
    // replaced.
    if (systemId == null)
    {
      systemId = UuidFactory.createUuid();
      // Persist before returning so every later call, and every restart, yields the same id.
      SystemRegistryUtil.setString(SYSTEM_INSTALLATION_ID_KEY, systemId);
    }

    return systemId;
  }

  /**
   * Get the name of this system installation
   */
  public static String getSystemInstanceName()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_INSTANCE_NAME_KEY, "");
  }

  /**
   * Get the email address of the main admin user. If that is not defined, try the system admin email defined in the
   * control panel, and if that doesn't exist, use a hard-coded no-reply address.
   */
  public static String getAdminEmail()
  {
    String adminEmailAddress = null;
    try
    {
      // The administrator lookup runs with this class's own permissions, so callers with fewer
      // permissions still get an address.
      User admin = AccessController.doPrivileged((PrivilegedExceptionAction<User>) () -> {
        UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
        return userDbLoader.loadByUserName("administrator");
      });
      // If no user named "administrator" exists, admin may be null. The resulting exception is
      // caught below and leads to the fallbacks.
      adminEmailAddress = admin.getEmailAddress();
    }
    catch (PrivilegedActionException e)
    {
      // Log the wrapped cause, not the PrivilegedActionException wrapper, so the stack trace shows
      // the real loader failure.
      Throwable cause = e.getCause();
      LogServiceFactory.getInstance().logError("PrivilegedActionException while fetching admin email", cause);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error while fetching admin email", e);
    }

    // Each fallback step runs only when the previous one gave null or an empty string, so this
    // method never returns an empty address.
    if (StringUtil.isEmpty(adminEmailAddress))
    {
      LogServiceFactory.getInstance()
              .logWarning("No admin user email address defined, falling back to sysadmin_email_designate");
      adminEmailAddress = getSystemAdminEmail();
    }
    if (StringUtil.isEmpty(adminEmailAddress))
    {
      LogServiceFactory.getInstance()
              .logError("No sysadmin_email_designate defined either. Falling back to hard-coded no-reply");
      adminEmailAddress = "no-reply@mail.example";
    }

    return adminEmailAddress;
  }

  /**
   * Get the system admin email address defined in the control panel
   */
  public static String getSystemAdminEmail()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_ADMIN_EMAIL_KEY, "");
  }

  public static String getLocalInstitutionName()
  {
    // Unlike the instance name and admin email, this uses getString rather than
    // getPersistentString.
    return SystemRegistryUtil.getString(INSTITUTION_KEY, "");
  }

  public static String getReleaseNumber()
  {
    return SystemRegistryUtil.getString(RELEASE_NUMBER_KEY, "");
  }

  public static String getMarketProductVersion()
  {
    return "";
  }

  /**
   * Returns true if we are not running in development mode.
   * @return <code>true</code> if running in production mode, <code>false</code> if running
   *         in development mode
   */
  public static boolean isProductionRest()
  {
    // Boolean.valueOf is true only for "true" in any case, so a missing or misspelled property
    // means development mode.
    return Boolean
      .valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.rest.production.mode"));
  }
  
  /**
   * Checks if trial site support is enabled in the instance
   * 
   * @return {@code true} if trial site support is enabled, {@code false} otherwise.
   */
  public static boolean isTrialSiteEnabled()
  {
    return Boolean.valueOf(
        ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.trial.site.enabled"));
  }

  /**
   * Provides the email address to be used when requesting support during trial. 
   * 
   * @return the trial site support email address used
   */
  public static String getTrialSiteSupportEmail()
  {
    // May be null when the property is not configured; callers must handle that.
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.trial.site.support.email");
  }
  
  public static String logFileTimeStamp() {
    // "hh" is the 12-hour clock with no AM/PM marker, so 09:00 and 21:00 both give "09". Names
    // from this stamp need not sort by time.
    return new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
  }

  /**
   * Read from configuration once, on first use. Later configuration changes are not seen until the
   * JVM restarts.
   */
  private static ProxyServerBean PROXY = null;

  private static ProxyServerBean getProxyServerBean() {
    // There is no synchronization, so concurrent first calls may each build a bean; both read the
    // same property.
    if ( null == PROXY ) {
        PROXY = new ProxyServerBean();
    }
    
    return PROXY;
  }
  
  /**
   * Reads the outbound proxy server setting from the configuration and, if one is
   * defined, sets the http.proxyHost, http.proxyPort, https.proxyHost and
   * https.proxyPort system properties.
   */
  public static void setProxyServer() {
    setProxyServer(getProxyServerBean());
  }
  
  static void setProxyServer(ProxyServerBean proxy) {    
    // Set the system properties
    if (proxy.enabled) {
      // This sets JVM-wide properties, which affect every later HttpURLConnection in the process,
      // not just one caller.
      System.setProperty("http.proxyHost", proxy.server);
      // port stays -1 when the URL had no port or an unparseable one, and it is written as "-1".
      System.setProperty("http.proxyPort", String.valueOf(proxy.port));
      System.setProperty("https.proxyHost", proxy.server);
      System.setProperty("https.proxyPort", String.valueOf(proxy.port));
    }
  }

  public static void setProxyServer(HttpClient client) {
    // Get the proxy server from the configuration and set it
    ProxyServerBean proxy = getProxyServerBean();
    if (proxy.enabled) {
      ProxyHost host = new ProxyHost(proxy.server, proxy.port);
      client.getHostConfiguration().setProxyHost(host);
    }
  }
  
  final static class ProxyServerBean {
    boolean enabled = false;
    String server;
  
    int port = -1;
    
    private ProxyServerBean() {
      this(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.outboundproxy.url"));
    }
    
    ProxyServerBean(String proxyUrl) {
      server = proxyUrl;
      enabled = StringUtil.notEmpty(server);
      if (enabled) {
        // Cut everything but the domain/IP address and port
        server = server.trim();
        
        int index = server.indexOf(":");
        if (index != -1) {
          String protocol = server.substring(0, index);
          if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
            // index + 3 skips "://"; this assumes the two slashes follow the colon.
            server = server.substring(index + 3);
          }
        }
        
        String strPort = "";
        // lastIndexOf is used so that only the final ":" separates the port. A path after the port
        // is not removed and makes the port parse fail.
        index = server.lastIndexOf(":");
        if (index != -1) {        
          strPort = server.substring(index + 1);
          server = server.substring(0, index);
        }
        
        try {
          port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException nfe) {
          // The proxy stays enabled with port -1 when parsing fails; only a warning is logged.
          LogServiceFactory.getInstance().logWarning("Invalid port number specified for proxy server: " + server);
        }
      }
    }
  }
  
 /**
  * Parse an integer from a string. In case of any problem (null, not a valid number, etc),
  * the default value is used instead. This is the same as {@link Ints#tryParse(String)}, except that
  * a default value can be supplied if the string is not convertible.
  *
  * @param text    {@link String} to be converted
  * @param defaultValue Value being used if the String is not a valid number
  * @return Parsed number of ths input String if it is convertible to an integer, else the given default value
  */
  public static int safeParseInt(final String text, final int defaultValue)
  {
    // Ints.tryParse returns null for non-numbers and for values outside the int range, so
    // "2147483648" gives defaultValue.
    if(null != text)
    {
      Integer result = Ints.tryParse(text);
      if(null != result)
      {
        return result;
      }
    }
    
    return defaultValue;
  }
  
  /**
   * A null set means initializeDevFeatures has not run yet; every feature check then returns
   * false.
   */
  protected static Set<String> _devFeatures = null;
  protected static File _blackboardRootDir = null;

  public static long LAST_B2_STARTUP_TIME = 0;
  public static boolean WAITING_FOR_PENDING_SERVLET_STARTUP = false;
  
  /** Class to clean up dev features on low memory */
  public static class DevFeaturesPanicRoom implements Panicable
  {
    @Override
    public void cleanupOnLowMemory()
    {
      // Repopulate the list
      _devFeatures = null;
      // Reload from disk instead of leaving the set null, so feature checks keep working after a
      // memory panic.
      configureDevFeatures();
    }
  }

  public static void initializeDevFeatures(ConfigurationService config)
  {
    // Only the first call registers the panic handler and reads the file. Later calls, even with a
    // different config, have no effect.
    if(_devFeatures == null)
    {
      _blackboardRootDir = config.getBlackboardDir();
      // register our cleanup code
      PanicRoom.getInstance().registerMemoryPanic(new DevFeaturesPanicRoom());
      configureDevFeatures();
    }
  }

  private static void configureDevFeatures()
  {
    File devFeaturesFile = new File(_blackboardRootDir, "config/dev_features.txt");
    try
    {
      // Lookups lower-case the feature name, so entries in the file must be written in lower case
      // to match.
      _devFeatures = new HashSet<>(FileUtilEx.readLinesFromFile(devFeaturesFile, false, true));
    }
    catch(IOException e)
    {
      // A missing or unreadable file means no development features are enabled.
      _devFeatures = new HashSet<>();
    }
  }

  public static boolean isDevelopmentFeatureEnabled(String feature)
  {
    if (_devFeatures != null)
    {
      // feature must not be null, or toLowerCase throws once the set has been loaded.
      return _devFeatures.contains(feature.toLowerCase());
    }
    return false;
  }

  
  static Set<String> getDevFeatures()
  {
    return _devFeatures;
  }

  /**
   * Checks if server tokens are enabled.
   * <br>
   * This property is enabled by default.
   * 
   * @return {@code true} if server tokens are enabled
   */
  public static boolean isServerTokensEnabled()
  {
    String serverTokensEnabled = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.server.tokens.enabled");
    if(StringUtil.isEmpty(serverTokensEnabled))
    {
      // An absent or empty property counts as enabled; only a value other than "true" turns tokens
      // off.
      serverTokensEnabled = "true";
    }
    return Boolean.valueOf(serverTokensEnabled);
  }
  
  /**
   * Resets the System Installation Guid by purging the current one from the registry.
   */
  public static class SystemInstallationIdResetHandler implements CloneResetHandler
  {
    @Override
    public void onReset() throws Exception
    {
      SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
      // Once the key is removed, the next getSystemInstallationId call generates a new id for the
      // cloned system.
      persister.deleteByKey(SYSTEM_INSTALLATION_ID_KEY);
    }
  }
}
