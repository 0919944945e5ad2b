package blackboard.platform.email;

import blackboard.persist.user.UserEmailView;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The recipients of one header (to, cc or bcc) of a {@link BbMail}: manually entered addresses and
 * users. Each recipient is valid until it has no parseable address or the send marks its address
 * failed.
 */
class RecipientManager
{
  private final List<String> _emails = new ArrayList<>();
  private final List<UserEmailView> _users = new ArrayList<>();
  /**
   * Held lowercased, so a failure matches the same address in any case, for users and manual
   * entries alike.
   */
  private final Set<String> _failedAddresses = new LinkedHashSet<>();

  /**
   * Replaces the manual addresses with the given ones.
   */
  void setEmails(List<String> emails)
  {
    _emails.clear();
    // A null list only clears the manual addresses.
    if (emails != null)
    {
      for (String email : emails)
      {
        addEmail(email);
      }
    }
  }

  /**
   * Replaces the manual addresses with one address; null only clears them.
   */
  void setEmail(String email)
  {
    _emails.clear();
    addEmail(email);
  }

  void addEmail(String email)
  {
    if (StringUtil.notEmpty(email))
    {
      // Kept trimmed; empty entries are never stored.
      _emails.add(email.trim());
    }
  }

  void addUsers(List<UserEmailView> users)
  {
    if (users != null)
    {
      _users.addAll(users);
    }
  }

  /**
   * Marks the recipient with this address failed, so it is no longer valid.
   */
  void markInternetAddressFailed(InternetAddress address)
  {
    if (address != null && address.getAddress() != null)
    {
      // Marks every recipient that shares this address, whether it came from a user or was entered
      // manually.
      _failedAddresses.add(address.getAddress().toLowerCase());
    }
  }

  /**
   * @return a new list of the addresses of all valid recipients, users with their names first
   */
  List<InternetAddress> getValidAddresses()
  {
    // Keyed by the lowercased address, so a recipient listed twice appears once. Users go first,
    // so for a shared address the user's named form wins over a manual entry.
    Map<String, InternetAddress> result = new LinkedHashMap<>();
    for (UserEmailView user : _users)
    {
      InternetAddress ia = toAddress(user);
      if (ia != null && isValid(ia))
      {
        result.putIfAbsent(ia.getAddress().toLowerCase(), ia);
      }
    }
    for (String email : _emails)
    {
      InternetAddress ia = toAddress(email);
      if (ia != null && isValid(ia))
      {
        result.putIfAbsent(ia.getAddress().toLowerCase(), ia);
      }
    }
    // Unlike this method, the per-kind lists below keep duplicates.
    return new ArrayList<>(result.values());
  }

  List<UserEmailView> getValidUsers()
  {
    List<UserEmailView> result = new ArrayList<>();
    for (UserEmailView user : _users)
    {
      InternetAddress ia = toAddress(user);
      if (ia != null && isValid(ia))
      {
        result.add(user);
      }
    }
    return result;
  }

  List<String> getValidManualEmails()
  {
    List<String> result = new ArrayList<>();
    for (String email : _emails)
    {
      InternetAddress ia = toAddress(email);
      if (ia != null && isValid(ia))
      {
        // The trimmed text as entered is returned, not the parsed form.
        result.add(email);
      }
    }
    return result;
  }

  /**
   * @return a new list of the users whose address is missing, malformed or failed
   */
  List<UserEmailView> getFailedUsers()
  {
    List<UserEmailView> result = new ArrayList<>();
    for (UserEmailView user : _users)
    {
      InternetAddress ia = toAddress(user);
      if (ia == null || !isValid(ia))
      {
        result.add(user);
      }
    }
    return result;
  }

  /**
   * @return a new list of the manual addresses that are malformed or failed
   */
  List<String> getFailedEmails()
  {
    List<String> result = new ArrayList<>();
    for (String email : _emails)
    {
      InternetAddress ia = toAddress(email);
      if (ia == null || !isValid(ia))
      {
        result.add(email);
      }
    }
    return result;
  }

  private boolean isValid(InternetAddress ia)
  {
    return !_failedAddresses.contains(ia.getAddress().toLowerCase());
  }

  private static InternetAddress toAddress(UserEmailView user)
  {
    try
    {
      // Each call parses again and reads the configured encoding again. A null return means no
      // usable address, and that recipient counts as failed.
      return AddressUtil.getValidAddressWithName(user.getEmailAddress(), user.getGivenName(), user.getFamilyName());
    }
    catch (AddressException e)
    {
      return null;
    }
  }

  private static InternetAddress toAddress(String email)
  {
    try
    {
      return AddressUtil.getValidAddress(email);
    }
    catch (AddressException e)
    {
      return null;
    }
  }
}
