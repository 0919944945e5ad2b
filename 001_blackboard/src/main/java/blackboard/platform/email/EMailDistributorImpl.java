/*
 * Delivers notification messages by email. postNotifications passes each distribution message to
 * sendMessage. sendMessage checks the admin email setting and, for source type "AN", whether the
 * announcement is marked for push notification. It then builds one BbMail per target user who has
 * an email address and sends it asynchronously. AsyncExceptionHandler receives asynchronous send
 * failures, logs them and queues an EMailResendQueuedOperation task to resend the mail. The
 * remaining methods describe the email channel to the notification framework: whether it is
 * enabled, each user's destination address, and the channel's labels and admin settings.
 */
package blackboard.platform.email;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.DistributionMessageTemplateRenderer;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.EmailUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

public class EMailDistributorImpl implements Distributor
{
  /**
   * Identifier passed as the first argument of the DistributorCharacteristics built in
   * getDistributorCharacteristics.
   */
  public static final String EMAIL_DISTRIBUTOR_KEY = "EM";

  @Override
  public void postNotifications(List<DistributionMessage> notificationInfo) throws DistributionException
  {
    // Messages are sent in list order. A DistributionException from one message ends the loop, so
    // no later message in the list is sent.
    for (DistributionMessage data: notificationInfo)
    {
      sendMessage(data.getInfo(), data.getMessage(), data.getTargetUsers());
    }
  }

  /**
   * check if the delivery option is enabled
   *
   * @return - true if the email is enabled
   */
  @Override
  public boolean isEnabled()
  {
    //now we only support two options None and yes, no option in between.
    NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    // The stored attribute value is a mapping key. isEnabled returns true for every mapped value
    // other than NONE.
    NotificationGeneralSetting.EmailSettingValue emailSetting = NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey(emailGeneralSetting.getAttributeValue());
    return emailSetting != NotificationGeneralSetting.EmailSettingValue.NONE;
  }

  @Override
  public String isEnabledForUser(Id userId)
  {
    // Returns null when email is enabled and an empty string when it is not. The userId argument
    // is never read, so every user gets the same answer.
    return isEnabled() ? null : "";
  }

  @Override
  public boolean isNotificationAvailable(String sourceType, String eventType, Id userId, NotificationMethodSetting.ContextType contextType)
  {
    // Reports every source, event, user and context combination as available. Push announcements
    // and the admin setting are filtered later, in sendMessage.
    return true;
  }

  @Override
  public String getDestination(Id userId)
  {
    try
    {
      // The returned address may be empty. sendMessage skips users whose address is empty.
      return UserDbLoader.Default.getInstance().loadById(userId).getEmailAddress();
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("Error while generating user id from user id string to get Email distributor destination", pe);
      // A load failure is logged and null is returned instead of throwing.
      return null;
    }
  }

  /**
   * Example: if the admin address setting is missing or empty, the system admin email is used. If
   * the chosen address fails EmailUtil.isValidEmail, GeneralUtil.getAdminEmail() replaces it, and
   * that replacement is not checked again.
   */
  private String getFromEmailAddress()
  {
    NotificationGeneralSetting emailAddressGeneralSetting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_ADDRESS, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    String emailAddress = (emailAddressGeneralSetting != null && StringUtil.notEmpty(emailAddressGeneralSetting.getAttributeValue())) ? 
                              emailAddressGeneralSetting.getAttributeValue() : GeneralUtil.getSystemAdminEmail();
    if (!EmailUtil.isValidEmail(emailAddress))
    {
      emailAddress = GeneralUtil.getAdminEmail();
    }
    return emailAddress;
  }

  public void sendMessage(NotificationDistributionInfo notificationInfo, SimpleMessage message, Set<Id> users) throws DistributionException
  {
    // The subject is read before the try block so the catch can put it in the localized failure
    // message.
    String       subject = message.getSubject();
    try
    {
      NotificationGeneralSetting emailGeneralSetting = InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
      UserDbLoader uLoader = UserDbLoader.Default.getInstance();
      String fromEmailAddress = getFromEmailAddress();
      boolean isPushAnnouncement = false;
      // The announcement is loaded only for source type "AN". For any other source type,
      // isPushAnnouncement stays false.
      if(StringUtil.isEqual(notificationInfo.getSourceType() , "AN"))
      {
        isPushAnnouncement = isAnnouncementAndPushNotification(notificationInfo);
      }
      // Mail goes out when users may change the setting or the admin value is not NONE, and the
      // message is not a push announcement. Example: canUserChange false with NONE sends nothing,
      // while canUserChange true with NONE still sends.
      if ((emailGeneralSetting.getCanUserChange() || 
           NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey(emailGeneralSetting.getAttributeValue()) != NotificationGeneralSetting.EmailSettingValue.NONE) && !isPushAnnouncement)
      {
        for (Id userId : users)
        {
          // The shared notificationInfo is mutated for each user so the resolver built next
          // resolves this user's data. After the loop it still holds the last user's id.
          notificationInfo.setUserId(userId);
          Resolver resolver = DistributionMessageFormatter.getResolver(notificationInfo);
          // If loading a user fails, the PersistenceException leaves the loop. Mails already
          // handed to sendAsync stay queued, but the remaining users get none.
          User user = uLoader.loadById(userId);
          
          // is user have an email address set? if yes then continue.
          if (StringUtil.notEmpty(user.getEmailAddress()))
          {
            BbMailManager mailMgr = BbMailManagerFactory.getInstance();
            BbMail eMail = mailMgr.createMessage();

            eMail.setFrom(fromEmailAddress);
            eMail.setIncludeAliasInSubject(false);
            eMail.doNotBccSender();

            // Each mail carries exactly one recipient, placed in Bcc.
            eMail.addBcc(user.getEmailAddress());
            eMail.setRecipientAlias(notificationInfo.getCourseIdentifier());
            // A null subject is passed through as null instead of being resolved.
            eMail.setSubject(subject != null ? resolver.resolve(subject) : null);
            eMail.setBody(resolveBody(message, notificationInfo, resolver));

            // sendAsync does not wait for delivery. Later failures reach the handler, which gets
            // the user, the course name, the unresolved subject and the mail itself so the mail
            // can be queued for resending.
            mailMgr.sendAsync(eMail, new AsyncExceptionHandler(user, notificationInfo.getCourseName(), subject, eMail));
          }
        }
      }
    }
    catch (PersistenceException pe)
    {
      // throwing this one - failure in the framework!!
      String strMessage = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString("nautilus.email.distributor.failed.to.send", subject, notificationInfo.getCourseName());
      // Persistence failures are rethrown as a DistributionException carrying the localized
      // message built from the subject and course name.
      throw new DistributionException(strMessage, pe);
    }
  }

  /**
   * Renders the message template for one recipient, using the resolver built for that user's
   * notification info.
   */
  private String resolveBody(SimpleMessage message, NotificationDistributionInfo notificationInfo, Resolver resolver)
  {
    DistributionMessageTemplateRenderer templateRenderer = new DistributionMessageTemplateRenderer(resolver);
    return templateRenderer.render(message, notificationInfo);
  }
  
  /**
   * Holds the context of one failed asynchronous send so that the failure can be logged and the
   * mail queued for resending.
   */
  private static class AsyncExceptionHandler implements BbMailManager.AsyncEmailExceptionHandler {
    private User _user;
    private String _courseName, _subject;
    private BbMail _bbMail;
    
    AsyncExceptionHandler(User user, String courseName, String subject, BbMail bbMail) 
    {
      _user = user;
      _courseName = courseName;
      _subject = subject;
      _bbMail = bbMail;
    }
    
    @Override
    public void handleException(Exception e)
    {
      boolean addressRelated = false;
      
      // The checks compare exact classes, so subclasses do not match. Only a plain
      // MessagingException whose next exception is exactly SMTPAddressFailedException counts as
      // address-related, and only that case logs the user's name and address.
      if (MessagingException.class.equals(e.getClass()))
      {
        MessagingException me = (MessagingException)e;
        Exception ne = me.getNextException();
        
        if (ne != null && SMTPAddressFailedException.class.equals(ne.getClass()))
        {
          NautilusToolbox.logError(e.getMessage() + ": " +
                                   "Failed to send to user " + _user.getUserName() +
                                   " (" + _user.getEmailAddress() + ")", e);
          
          addressRelated = true;
        }
      }

      // Every other failure is logged with the localized message built from the subject and course
      // name.
      if (!addressRelated)
      {
        String strMessage = BundleManagerFactory.getInstance().getBundle("nautilus_messages")
                            .getString("nautilus.email.distributor.failed.to.send", _subject, _courseName);
        NautilusToolbox.logError(strMessage, e);
      }
      
      // A resend task is queued whether or not the failure was address-related. A failure to
      // create or add the task is only logged.
      try {
        QueueTask task = EMailResendQueuedOperation.createQueuedTask(_bbMail);
        
        QueuedTaskManagerFactory.getInstance().addTask(task);
        NautilusToolbox.logDebug("Email re-sending task has been created.");
      }
      catch (PersistenceException | ValidationException pve)
      {
        NautilusToolbox.logError("Queued Task creation for re-sending email is failed.", pve);
      }
    }
  }

  @Override
  public DistributorCharacteristics getDistributorCharacteristics()
  {
    // The distributor name and destination label are read from the nautilus_messages bundle.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("nautilus_messages");
    HashMap<String, String> labels = new HashMap<>();
    labels.put("distributorName", bundle.getString("nautilus.email.distributor.name"));
    labels.put("distributorDestinationLabel", bundle.getString("nautilus.email.distributor.destinationLabel"));
    return new DistributorCharacteristics(EMAIL_DISTRIBUTOR_KEY, "nautilus.settings.method.email", false, 1, getAdminSettingAvailablityMap(), labels);
  }

  private static HashMap<String, Boolean> getAdminSettingAvailablityMap()
  {
    // Every AdminSetting value is mapped to true.
    HashMap<String, Boolean> adminSettingMap = new HashMap<>();
    for (DistributorCharacteristics.AdminSetting adminSetting : DistributorCharacteristics.AdminSetting.values())
    {
      adminSettingMap.put(adminSetting.sName(), true);
    }

    return adminSettingMap;
  }
  
  /**
   * Returns the announcement's push-notify flag. It returns false if the announcement cannot be
   * loaded, in which case sendMessage goes on to send the mail.
   */
  private boolean isAnnouncementAndPushNotification(NotificationDistributionInfo notificationInfo)
  {
    boolean isPushAnnouncement = false;
    try
    {
      String sourceIdStr = BaseSourceId.getPk1ExternalString(notificationInfo.getSourceId());
      // Turns the external pk1 string taken from the source id into an announcement Id.
      Id sourceId = Id.generateId(Announcement.DATA_TYPE, sourceIdStr);
      Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(sourceId);
      isPushAnnouncement = announcement.getPushNotify();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while loading announcement",e);
    }
    
    return isPushAnnouncement;
  }
}
