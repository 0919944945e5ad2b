package blackboard.util;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers of the telephony (Connect) integration that delivers SMS notifications: the user's SMS
 * number, the delivery window and the characters a text message may not contain.
 */
public final class ConnectUtils
{
  /** Setting: first hour of the day (server time) at which text messages are delivered. */
  public static final String DELIVERY_WINDOW_START = "bbconfig.sms.delivery.window.start";
  /** Setting: hour of the day (server time) after which text messages wait for the next day. */
  public static final String DELIVERY_WINDOW_END = "bbconfig.sms.delivery.window.end";

  /**
   * Characters outside the GSM 03.38 basic alphabet, which a text message of the normal encoding
   * cannot carry.
   */
  private static final String INVALID_CONNECT_CHARACTERS =
      "[^A-Za-z0-9 \\r\\n@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\u00d8\u00f8\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9"
      + "\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9!\"#\u00a4%&'()*+,\\-./:;<=>?\u00a1\u00c4\u00d6\u00d1\u00dc\u00a7"
      + "\u00bf\u00e4\u00f6\u00f1\u00fc\u00e0^{}\\\\\\[~\\]|\u20ac]";

  private ConnectUtils()
  {
  }

  /**
   * @param userId the user
   * @param data the synchronization settings, which name the user field holding the SMS number;
   *          null or no field named means the mobile phone
   * @return the user's SMS number, or null when the field is empty
   */
  public static String getSmsNumber(Id userId, ConnectSynchronizationData data) throws PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    String field = (data == null) ? null : data.getSmsPhoneField();
    String number;
    // The field name is compared without underscores and case, so "HOME_PHONE_1" and "homePhone1"
    // both pick home phone 1. Any other name falls back to the mobile phone.
    switch (field == null ? "" : field.replace("_", "").toLowerCase())
    {
      case "homephone1":
        number = user.getHomePhone1();
        break;
      case "homephone2":
        number = user.getHomePhone2();
        break;
      case "businessphone1":
        number = user.getBusinessPhone1();
        break;
      case "businessphone2":
        number = user.getBusinessPhone2();
        break;
      default:
        number = user.getMobilePhone();
        break;
    }
    // The number is trimmed so spaces around it are not returned.
    return StringUtil.isEmpty(number) ? null : number.trim();
  }

  /**
   * @return the hours at which text messages are delivered, such as "8:00 - 21:00"
   */
  public static String getSmsT2vDeliveryWindow()
  {
    // Hours are not padded, so 8 gives "8:00", not "08:00".
    return getDeliveryWindowStart() + ":00 - " + getDeliveryWindowEnd() + ":00";
  }

  /**
   * @return the first hour of the delivery window (setting {@value #DELIVERY_WINDOW_START}, 8 when unset)
   */
  public static int getDeliveryWindowStart()
  {
    return hourSetting(DELIVERY_WINDOW_START, 8);
  }

  /**
   * @return the hour the delivery window closes (setting {@value #DELIVERY_WINDOW_END}, 21 when unset)
   */
  public static int getDeliveryWindowEnd()
  {
    return hourSetting(DELIVERY_WINDOW_END, 21);
  }

  private static int hourSetting(String key, int defaultHour)
  {
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(key);
    try
    {
      int hour = (value == null) ? defaultHour : Integer.parseInt(value.trim());
      // Only 0 to 24 are accepted. Values such as 25 or -1, and text that is not a number, fall
      // back to the default; an unset setting also gives the default.
      return (hour < 0 || hour > 24) ? defaultHour : hour;
    }
    catch (NumberFormatException e)
    {
      return defaultHour;
    }
  }

  /**
   * @return a regular expression matching each character that Connect refuses in a normal text
   *         message
   */
  public static String getInvalidConnectCharacters()
  {
    return INVALID_CONNECT_CHARACTERS;
  }

  /** The file of the Connect settings (importer URL and answers, default phone number, the Connect tool's ids). */
  public static final String CONNECT_PROPERTIES = "config" + File.separator + "connect.properties";

  /** Longest mapping key that Connect keeps; longer keys are cut (see getTruncatedConnectMappingKeyArray). */
  public static final int DEFAULT_MAPPING_KEY_MAX_LENGTH = 20;

  /**
   * @return the log of the Connect integration: the configured log "connect", else the default log
   */
  public static Log getLog()
  {
    LogService service = LogServiceFactory.getInstance();
    Log log = service.getConfiguredLog("connect");
    return (log == null) ? service.getDefaultLog() : log;
  }

  /**
   * @return the Connect settings of {@value #CONNECT_PROPERTIES} in the platform's home folder (empty
   *         when the file is missing)
   */
  public static Properties getConnectProperties()
  {
    Properties props = new Properties();
    // The file is resolved under the platform home folder. CONNECT_PROPERTIES uses the platform's
    // file separator.
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), CONNECT_PROPERTIES);
    // A missing file is not an error: the settings come back empty, and each reader applies its
    // own fallback.
    if (file.isFile())
    {
      // The file is read as UTF-8 through a Reader, not with the ISO-8859-1 that
      // Properties.load(InputStream) uses.
      try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
      {
        props.load(in);
      }
      catch (IOException e)
      {
        // An existing file that cannot be read is a hard error, unlike a missing one.
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
    return props;
  }

  /** The web service client that Connect logs in as, with its proxy tool registration. */
  public static final class WsClientProxyTool
  {
    private final WsClient _wsClient;
    private final ProxyTool _proxyTool;

    /**
     * getWsClientProxyTool creates this only after checking that both parts are non-null.
     */
    WsClientProxyTool(WsClient wsClient, ProxyTool proxyTool)
    {
      _wsClient = wsClient;
      _proxyTool = proxyTool;
    }

    public WsClient getWsClient()
    {
      return _wsClient;
    }

    public ProxyTool getProxyTool()
    {
      return _proxyTool;
    }
  }

  /**
   * @return the Connect tool: the web service client of the settings connect.vendor.id and
   *         connect.program.id and the proxy tool registered for it
   * @throws SmsInitializeSendException when Connect is not registered
   */
  public static WsClientProxyTool getWsClientProxyTool() throws SmsInitializeSendException
  {
    // The file is read on every call, so edits apply without a restart.
    Properties props = getConnectProperties();
    String vendorId = props.getProperty("connect.vendor.id");
    String programId = props.getProperty("connect.program.id");
    if (vendorId == null || programId == null)
    {
      throw new SmsInitializeSendException("The Connect tool is not named (connect.vendor.id, connect.program.id)");
    }
    WsClient client = WebserviceConfiguration.getClientByName(vendorId, programId);
    if (client == null)
    {
      throw new SmsInitializeSendException("The Connect tool " + vendorId + "/" + programId + " is not registered");
    }
    // Each missing step (ids, client, proxy tool) fails with its own message.
    ProxyTool tool = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(client.getId());
    if (tool == null)
    {
      throw new SmsInitializeSendException("The Connect tool " + vendorId + "/" + programId + " has no proxy tool");
    }
    return new WsClientProxyTool(client, tool);
  }

  /**
   * Splits a mapping key at the length Connect keeps (setting connect.mapping.key.max.length,
   * {@value #DEFAULT_MAPPING_KEY_MAX_LENGTH} when unset): users whose keys differ only after it
   * collide in Connect.
   * @param mappingKey the key; null to read it from the user's field named by the settings
   *          (mapping key field, such as UserName or StudentId)
   * @return { the key Connect keeps, the part it drops (empty when none) }
   */
  public static String[] getTruncatedConnectMappingKeyArray(String mappingKey, User user, ConnectSynchronizationData data)
      throws Exception
  {
    String key = mappingKey;
    if (key == null)
    {
      // data is needed only when mappingKey is null. The field name from the settings, such as
      // UserName, becomes the bean property userName, whose value BeanUtils returns as text.
      key = BeanUtils.getProperty(user, StringUtils.uncapitalize(data.getMappingKeyField()));
    }
    if (key == null)
    {
      // No key gives two empty strings, so callers can still read both parts.
      return new String[] { "", "" };
    }
    int max = DEFAULT_MAPPING_KEY_MAX_LENGTH;
    String setting = getConnectProperties().getProperty("connect.mapping.key.max.length");
    if (setting != null)
    {
      // A setting that is not a number throws NumberFormatException out of this method.
      max = Integer.parseInt(setting.trim());
    }
    // With max 20, a 25-character key gives its first 20 characters and its last 5. A key of 20 or
    // fewer characters gives itself and "".
    return (key.length() <= max) ? new String[] { key, "" } : new String[] { key.substring(0, max), key.substring(max) };
  }
}
