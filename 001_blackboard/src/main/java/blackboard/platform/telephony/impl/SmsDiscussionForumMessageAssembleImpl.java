package blackboard.platform.telephony.impl;

import blackboard.persist.Id;

/**
 * Handles only source type "DF" and builds forum grading link text from the "discussion_board"
 * bundle.
 */
public class SmsDiscussionForumMessageAssembleImpl extends BaseSmsMessageAssembleImpl
{
  private static final String SMS_MESSAGE_BUNDLE = "discussion_board";
  private static final String SMS_MESSAGE_ASSEMBLER_TYPE = "DF";
  
  private static final String SMS_MESSAGE_KEY = "sms.forum.needs.grading.ultra.tx2";
  

  public SmsDiscussionForumMessageAssembleImpl()
  {
    super();
  }
  /**
   * Builds the SMS link message from the message bundle.
   */
  @Override
  public String generateSmsLinkMessage(Id courseId)
  {
    return super.generateSmsLinkMessage(courseId, SMS_MESSAGE_BUNDLE, SMS_MESSAGE_KEY);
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
