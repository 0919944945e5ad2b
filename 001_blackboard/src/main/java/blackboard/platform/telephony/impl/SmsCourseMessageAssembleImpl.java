package blackboard.platform.telephony.impl;

import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

/**
 * Handles course messages of source type "CM". The title is taken from the message body and the
 * link text from the "messaging" bundle.
 */
public class SmsCourseMessageAssembleImpl extends BaseSmsMessageAssembleImpl
{
  private static final String SMS_MESSAGE_BUNDLE = "messaging";
  private static final String SMS_MESSAGE_ASSEMBLER_TYPE = "CM";

  private static final String SMS_MESSAGE_KEY_LINK = "sms.course.msg.received.ultra.tx2";
  private static final String SMS_MESSAGE_KEY_TITLE = "sms.course.msg.received.ultra.title";

  public SmsCourseMessageAssembleImpl()
  {
    super();
  }
  /**
   * Builds the SMS title from the course message body; returns null for system course messages.
   */
  @Override
  public NotificationDistributionInfo assemble(NotificationDistributionInfo info)
  {
    String title = "";
    
    // Source id starts with the message id, followed by '|'
    String sourceIdStr = info.getSourceId();
    if (!StringUtil.isEmpty(sourceIdStr) && sourceIdStr.contains("|"))
    { 
      // For a source id of "123|x", the message id is "123".
      String messageId = sourceIdStr.split("\\|")[0];
      try
      {
        Id courseMessageId = Id.generateId(CourseMessage.DATA_TYPE, messageId);
        // With no item, the owner user id is null and the lookup is made with a null user.
        Id userId = (info.getItem() == null) ? null : info.getItem().getOwnerUserId();
        // Try to load the source message for the notification info
        CourseMessage courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(userId, courseMessageId);
        if (courseMessage == null) 
        {
          NautilusToolbox.logWarning("Course message not found for message id: " + courseMessageId, null);
        }
        else 
        {
          // We don't need to send out notifications for system course messages
          if (CourseMessage.MessageType.SYSTEM.equals(courseMessage.getType()))
          {
            NautilusToolbox.logWarning("System course message will not send out: " + messageId, null);
            return null;
          }
          // We need to build a custom title based on the message string for this assembler type
          String message = formatHtmlText(courseMessage.getBody());
          // No title is generated when the formatted body is empty, so the title stays "".
          if (StringUtil.notEmpty(message))
          {
            title = generateMessage(SMS_MESSAGE_BUNDLE, SMS_MESSAGE_KEY_TITLE, message);
          }
        }
      }
      catch (Exception e)
      {
        NautilusToolbox.logError("Error in loading message.", e);
      }
    }
    else
    {
      NautilusToolbox.logWarning("Unknown source id: " + info.getSourceId(), null);
    }
    info.setTitle(title);
    return info;
  }

  /**
   * Builds the SMS link message from the message bundle.
   */
  @Override
  public String generateSmsLinkMessage(Id courseId)
  {
    return super.generateSmsLinkMessage(courseId, SMS_MESSAGE_BUNDLE, SMS_MESSAGE_KEY_LINK);
  }

  /**
   * This method checks if the source type is supported or not
   */
  @Override
  public boolean isSupported(String sourceType)
  {
    return SMS_MESSAGE_ASSEMBLER_TYPE.equals(sourceType);
  }
}
