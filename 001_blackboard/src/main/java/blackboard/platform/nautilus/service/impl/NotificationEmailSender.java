package blackboard.platform.nautilus.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.EmailUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;

/**
 * Sends the summary e-mails of notifications (digests and blitz summaries) to their users.
 */
final class NotificationEmailSender
{
  private NotificationEmailSender()
  {
  }

  /**
   * Sends the summary to the user's address; a user without an address gets nothing, and a failure
   * is logged.
   */
  static void send(Id userId, DigestInfo digest)
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      // A user without an address gets nothing, and nothing is logged.
      if (StringUtil.isEmpty(user.getEmailAddress()))
      {
        return;
      }
      BbMail mail = BbMailManagerFactory.getInstance().createMessage();
      mail.setFrom(getFromEmailAddress());
      mail.setTo(user.getEmailAddress());
      // The shown recipient name comes from the digest, and the address from the user record.
      mail.setRecipientAlias(digest.getTo());
      mail.setSubject(digest.getSubject());
      mail.setBody(digest.getMessage());
      mail.send();
    }
    catch (Exception e)
    {
      // Every failure, including the user load, is caught here, so one user does not stop the
      // callers' loops over all users.
      NautilusToolbox.logError("Unable to send the notification summary to user " + userId, e);
    }
  }

  /**
   * @return the sender of notification e-mails: the administrator's setting, else the system
   *         administrator's address
   */
  private static String getFromEmailAddress()
  {
    NotificationGeneralSetting setting = InternalNotificationStoreManagerFactory.getInstance()
        .getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_ADDRESS,
                           NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    // An empty admin setting falls back to the system administrator's address.
    String address = (setting != null && StringUtil.notEmpty(setting.getAttributeValue())) ? setting.getAttributeValue()
        : GeneralUtil.getSystemAdminEmail();
    // Whichever address was chosen must be valid; otherwise the admin address is used without a
    // further check.
    return EmailUtil.isValidEmail(address) ? address : GeneralUtil.getAdminEmail();
  }
}
