package blackboard.platform.email;

import blackboard.data.user.User;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.EmailUtil;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Builds and checks the internet addresses of mail senders and recipients.
 */
final class AddressUtil
{
  /** bb-config setting naming the charset used to encode personal names in addresses. */
  static final String CUSTOM_ENCODING_KEY = "bbconfig.email.encoding";

  private AddressUtil()
  {
  }

  /**
   * @return the charset configured for personal names, or null when none is set
   */
  static String getCustomEncoding()
  {
    String encoding = ConfigurationServiceFactory.getInstance().getBbProperty(CUSTOM_ENCODING_KEY);
    // An unset or empty value yields null, so callers fall back to their own charset; surrounding
    // spaces are dropped.
    return StringUtil.isEmpty(encoding) ? null : encoding.trim();
  }

  /**
   * Parses one address strictly (group addresses included).
   *
   * @throws AddressException when the text is empty or not one valid address
   */
  static InternetAddress getValidAddress(String address) throws AddressException
  {
    if (StringUtil.isEmpty(address))
    {
      throw new AddressException("Empty email address");
    }
    // Strict parsing (second argument true) rejects text that a lenient parse would accept, and
    // more than one address in the text is an error.
    InternetAddress ia = new InternetAddress(address.trim(), true);
    // A group address is returned as parsed; only a single mailbox goes through validate().
    if (!ia.isGroup())
    {
      ia.validate();
    }
    return ia;
  }

  /**
   * @return the user's address with the user's full name as personal part
   * @throws AddressException when the user has no valid address
   */
  static InternetAddress getValidAddressWithName(User user) throws AddressException
  {
    if (user == null)
    {
      throw new AddressException("No user");
    }
    return getValidAddressWithName(user.getEmailAddress(), user.getGivenName(), user.getFamilyName());
  }

  static InternetAddress getValidAddressWithName(String email, String givenName, String familyName) throws AddressException
  {
    EmailUtil.validate(email);
    InternetAddress ia = getValidAddress(email);
    // Missing names count as empty, e.g. given "Ann" and family null gives "Ann"; both missing
    // gives "", and no personal part is set.
    String name = (StringUtil.valueOf(givenName, "") + " " + StringUtil.valueOf(familyName, "")).trim();
    if (!name.isEmpty())
    {
      try
      {
        String encoding = getCustomEncoding();
        // The personal name is encoded with the configured charset, or BbMail.DEFAULT_ENCODING
        // when none is configured.
        ia.setPersonal(name, encoding == null ? BbMail.DEFAULT_ENCODING : encoding);
      }
      catch (UnsupportedEncodingException e)
      {
        throw new AddressException("Unsupported encoding for the name of " + email);
      }
    }
    return ia;
  }
}
