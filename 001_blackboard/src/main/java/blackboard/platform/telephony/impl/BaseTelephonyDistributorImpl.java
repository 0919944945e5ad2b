package blackboard.platform.telephony.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsManagerFactory;
import blackboard.util.ConnectUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * What the telephony distributors (text messages through Connect) share: the SMS manager, the
 * delivery window, the formatting of the notification's dates and owner for a short text, and the
 * removal of characters a text message cannot carry.
 */
public abstract class BaseTelephonyDistributorImpl implements Distributor
{
  /** Bundle of the distributors' messages. */
  protected static final String BUNDLE = "nautilus_messages";

  /**
   * Declares PersistenceException so subclasses may load data while being built.
   */
  protected BaseTelephonyDistributorImpl() throws PersistenceException
  {
  }

  /**
   * @return the text of the message for one notification
   */
  protected abstract String generateMessageBody(NotificationDistributionInfo info, SimpleMessage message);

  /**
   * @return the date as the distributor shows it; empty for no date
   */
  protected abstract String formatDate(Calendar date, BbLocale locale);

  protected SmsManager getSmsManager()
  {
    return SmsManagerFactory.getInstance();
  }

  protected BbResourceBundle getResourceBundle()
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE);
  }

  /**
   * Moves a send time into the delivery window: a time before the window opens moves to its opening
   * that day, a time after it closes to its opening the next day.
   */
  protected Date modifyForTimeRestrictions(Date sendTime)
  {
    int start = ConnectUtils.getDeliveryWindowStart();
    int end = ConnectUtils.getDeliveryWindowEnd();
    Calendar cal = Calendar.getInstance();
    cal.setTime(sendTime);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    // A window whose start is not before its end means no restriction. Example with 8 to 20: 14:00
    // stays, 06:30 becomes 08:00 that day, 21:15 becomes 08:00 the next day.
    if (start >= end || (hour >= start && hour < end))
    {
      return sendTime;
    }
    // Hours from the end onward move to the next day's opening; the end hour itself is outside the
    // window.
    if (hour >= end)
    {
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    cal.set(Calendar.HOUR_OF_DAY, start);
    // Clears the smaller fields so the moved time falls exactly on the hour.
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /**
   * @return a copy of the info whose start, end and due dates are formatted with
   *         {@link #formatDate(Calendar, BbLocale)} in the current locale; changing the copy leaves
   *         the info as it was
   */
  protected NotificationDistributionInfo formatDates(NotificationDistributionInfo info)
  {
    NotificationItem item = info.getItem();
    // The original info is left unchanged; only the fields set below are carried into the copy.
    NotificationDistributionInfo copy = new NotificationDistributionInfo(item);
    copy.setTitle(info.getTitle());
    copy.setCourseName(info.getCourseName());
    copy.setCourseIdentifier(info.getCourseIdentifier());
    copy.setCourseServiceLevel(info.getCourseServiceLevel());
    copy.setOwner(info.getOwner());
    copy.setGroupId(info.getGroupId());
    copy.setGroupName(info.getGroupName());
    copy.setUserId(info.getUserId());
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Without an item there is no Calendar to format, so the info's own date text is kept.
    copy.setStartDate(item == null ? info.getStartDate() : formatDate(item.getStartDate(), locale));
    copy.setEndDate(item == null ? info.getEndDate() : formatDate(item.getEndDate(), locale));
    copy.setDueDate(item == null ? info.getDueDate() : formatDate(item.getDueDate(), locale));
    return copy;
  }

  /**
   * @return the notification owner's name in the given style of the current locale; the info's
   *         owner text when the owner is anonymous or cannot be loaded
   */
  protected String formatOwnerName(NotificationDistributionInfo info, BbLocale.Name style)
  {
    Id ownerId = (info.getItem() == null) ? null : info.getItem().getOwnerUserId();
    // An anonymous owner, or no valid owner id, shows the info's owner text without loading a
    // user.
    if (info.isAnonymousOwner() || !Id.isValid(ownerId))
    {
      return info.getOwner();
    }
    try
    {
      User owner = UserDbLoader.Default.getInstance().loadById(ownerId);
      return LocaleManagerFactory.getInstance().getLocale().formatName(owner, style);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logWarning("Owner " + ownerId.toExternalString() + " of a notification not found", e);
      return info.getOwner();
    }
  }

  /**
   * @return the text without the characters that a normal text message cannot carry
   */
  public String removeInvalidChars(String message)
  {
    // The invalid characters come as a regular expression, since replaceAll applies them as a
    // pattern. A null message stays null.
    return (message == null) ? null : message.replaceAll(ConnectUtils.getInvalidConnectCharacters(), "");
  }
}
