package blackboard.platform.telephony.impl;

import blackboard.persist.Id;

/**
 * Handles only source type "TE" and builds its link text from the "assessment" bundle.
 */
public class SmsAssessmentMessageAssembleImpl extends BaseSmsMessageAssembleImpl
{
  private static final String SMS_MESSAGE_BUNDLE = "assessment";
  private static final String SMS_MESSAGE_ASSEMBLER_TYPE = "TE";
  
  private static final String SMS_MESSAGE_KEY = "sms.assessment.submitted.ultra.tx2";

  public SmsAssessmentMessageAssembleImpl()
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
