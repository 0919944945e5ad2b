package blackboard.platform.email;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Loads the users that mail goes to, as {@link UserEmailView}s, and the system's own addresses.
 */
public final class EmailUserLoaderUtil
{
  private EmailUserLoaderUtil()
  {
  }

  /**
   * @return the enrolled users of the course that have an e-mail address
   */
  public static List<UserEmailView> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    List<UserEmailView> result = new ArrayList<>();
    for (User user : UserDbLoader.Default.getInstance().loadByCourseId(courseId))
    {
      // Users without an address are left out here, so they never reach a recipient list as failed
      // users.
      if (StringUtil.notEmpty(user.getEmailAddress()))
      {
        result.add(new UserEmailView(user));
      }
    }
    return result;
  }

  /**
   * @return the system administrator's designated address (registry sysadmin_email_designate)
   * @throws AddressException when none is set or it is not valid
   */
  public static InternetAddress loadSystemAdminDesignateInternetAddress() throws AddressException
  {
    // An unset or malformed designated address surfaces as AddressException from the strict parse
    // rather than as a null return.
    return AddressUtil.getValidAddress(GeneralUtil.getSystemAdminEmail());
  }
}
