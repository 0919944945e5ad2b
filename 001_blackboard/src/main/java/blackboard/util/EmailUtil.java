package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * E-mail address checks and the SMTP settings of the system registry.
 */
public final class EmailUtil
{
  /** Host used when the registry names no SMTP server. */
  public static final String DEFAULT_SMTP_HOST = "localhost";

  /** Registry values of smtpserver_connection_type. */
  public static final String CONNECTION_SSL = "SSL";
  public static final String CONNECTION_TLS = "TLS";

  private EmailUtil()
  {
  }

  /**
   * @throws AddressException when the address is null, empty or not a single valid address
   */
  public static void validate(InternetAddress address) throws AddressException
  {
    // Checked before validate() so null and empty addresses give one clear message.
    if (address == null || StringUtil.isEmpty(address.getAddress()))
    {
      throw new AddressException("Empty email address");
    }
    // Syntax is checked first; the '@' test below then also refuses an address that starts with
    // '@' (index 0), which has an empty local part.
    address.validate();
    // a syntactically valid address must still have a domain part to reach anyone
    if (address.getAddress().indexOf('@') < 1)
    {
      throw new AddressException("Missing domain", address.getAddress());
    }
  }

  /**
   * @throws AddressException when the text is not a single valid address
   */
  public static void validate(String address) throws AddressException
  {
    if (StringUtil.isEmpty(address))
    {
      throw new AddressException("Empty email address");
    }
    // Surrounding whitespace is trimmed so it does not fail the strict parse.
    validate(new InternetAddress(address.trim(), true));
  }

  /**
   * @return whether the text is a single valid address
   */
  public static boolean isValidEmail(String address)
  {
    try
    {
      validate(address);
      return true;
    }
    catch (AddressException e)
    {
      return false;
    }
  }

  /**
   * @return the SMTP host named by the system registry, or {@link #DEFAULT_SMTP_HOST}
   */
  public static String getSmtpHost()
  {
    String host = SystemRegistryUtil.getPersistentString(SystemInfoRegistryKey.smtpserver_hostname.name(), "");
    // An unset registry value, read as "", falls back to localhost; otherwise the value is
    // trimmed.
    return StringUtil.isEmpty(host) ? DEFAULT_SMTP_HOST : host.trim();
  }

  /**
   * Adds the port, encryption and authentication of the registry's SMTP settings to the session
   * properties.
   *
   * @return the authenticator giving the registry's user name and password when authentication is
   *         required; null otherwise
   */
  public static Authenticator setSMTPAuthEncryptionProperties(Properties props)
  {
    String port = SystemRegistryUtil.getPersistentString(SystemInfoRegistryKey.smtpserver_port.name(), "");
    if (StringUtil.notEmpty(port))
    {
      // Set only when configured, so JavaMail's default SMTP port applies otherwise.
      props.put("mail.smtp.port", port.trim());
    }

    String connectionType = SystemRegistryUtil.getPersistentString(SystemInfoRegistryKey.smtpserver_connection_type.name(), "");
    // Compared ignoring case; any other value, including empty, adds no encryption settings.
    if (CONNECTION_SSL.equalsIgnoreCase(connectionType))
    {
      // SSL encrypts from the first byte; TLS upgrades a plain connection with STARTTLS.
      props.put("mail.smtp.ssl.enable", "true");
    }
    else if (CONNECTION_TLS.equalsIgnoreCase(connectionType))
    {
      props.put("mail.smtp.starttls.enable", "true");
      // With "required", sending fails when the server offers no STARTTLS, rather than going on
      // unencrypted.
      props.put("mail.smtp.starttls.required", "true");
    }

    // Authentication is off when the registry value is unset.
    if (!SystemRegistryUtil.getBoolean(SystemInfoRegistryKey.smtpserver_auth_required.name(), false))
    {
      return null;
    }
    props.put("mail.smtp.auth", "true");
    // User name and password are read once here and captured; later registry changes need a new
    // call.
    final String user = SystemRegistryUtil.getPersistentString(SystemInfoRegistryKey.smtpserver_username.name(), "");
    final String password = SystemRegistryUtil.getPersistentString(SystemInfoRegistryKey.smtpserver_password.name(), "");
    return new Authenticator()
    {
      @Override
      protected PasswordAuthentication getPasswordAuthentication()
      {
        return new PasswordAuthentication(user, password);
      }
    };
  }
}
