package blackboard.platform.telephony.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.util.StringUtil;

/**
 * This class is to implement the SMS message assemble logic for gradebook grade column notifications.
 *
 */
public class SmsGradeColumnMessageAssembleImpl extends BaseSmsMessageAssembleImpl {

	/** The SMS message assembler type for gradebook notifications. */
	private final static String SMS_MESSAGE_ASSEMBLER_TYPE = "GB";
	/** The resource bundle used to retrieve message definitions of gradebook. */
	private final static String SMS_MESSAGE_BUNDLE = "gradebook2";
	/** The SMS message key used for retrieving message based on feature type. */
	private final static String SMS_MESSAGE_KEY_TITLE = "sms.grade.update.ultra.title";
	/** The SMS message key used for retrieving message based on feature type. */
	private final static String SMS_MESSAGE_KEY_GRADE = "sms.grade.update.ultra.tx2";
	/** The SMS message key used for retrieving message based on feature type. */
	private final static String SMS_MESSAGE_KEY_RECON = "sms.needs.recon.ultra.tx2";

	/**
	 * Set by assemble and read later by generateSmsLinkMessage, so assemble must run first on the
	 * same instance; an instance holds one notification's state at a time.
	 */
	private String _eventType = null;
	/**
	 * Get the feedback from a graded assignment/test, and the manual gradable grade column.
	 * @param info The feedback will be extracted by the id and type specified in the notification.
	 * @return the formatted feedback text, or null if none is available
	 */
	private String getFeedbackForGradebookEvent(NotificationDistributionInfo info) {
		String feedback = null;
		if (info == null) {
			return null;
		}
		
		String parentId = info.getParentId();
		String sourceId = info.getSourceId();
		String sourceType = info.getSourceType();
		String eventType = info.getEventType();
		Id contentId = info.getContentId();
		Id userId = (info.getItem() == null) ? null : info.getItem().getOwnerUserId();

		// Without a parent id, source id and event type the feedback cannot be located, so none is
		// returned.
		if (StringUtil.isEmpty(parentId) || StringUtil.isEmpty(sourceId) ||StringUtil.isEmpty(eventType)) {
			return null;
		}

		try {
			if ( SMS_MESSAGE_ASSEMBLER_TYPE.equals(sourceType) ) {
				// This is for gradebook
				String gradeDetailIdStr = sourceId.split("\\|")[0]; //sourceId example "_1_1|ATTEMPT", the gradeDetailId will be "_1_1"
				Id gradeDetailId = Id.generateId(GradeDetail.DATA_TYPE,gradeDetailIdStr);
				GradeDetail gradeDetail = GradebookManagerFactory.getInstance().getGradeDetailById(gradeDetailId);
				// With a content id, feedback comes from the user's last graded attempt; without
				// one, the column's student comments are used instead.
				if (contentId != null) {
					Id attemptId = gradeDetail.getLastGradedAttemptId();
					AttemptDetail attempt = gradeDetail.getAttempt(attemptId, userId);
					if (attempt != null && attempt.getFeedBackToUser() != null) {
						feedback = attempt.getFeedBackToUser().getText();
					}
				} else {
					feedback = gradeDetail.getStudentComments().getText();
				}

				feedback = formatHtmlText(feedback);
			}
		} catch (PersistenceException e) {
			LogServiceFactory.getInstance().logError("Feedback retrieving is failed.", e);
		}

		return feedback;
	}

	
	@Override
	public NotificationDistributionInfo assemble(NotificationDistributionInfo info) {
		String title = info.getTitle();
		_eventType = info.getEventType();
		
		// Only for grade column update event
		if (isGradeUpdateEvent(info.getEventType()) &&
				StringUtil.notEmpty (info.getSourceId()) && info.getSourceId().contains("|") ) {
			// The title is cleared first, so it ends up empty unless a feedback message is
			// produced; a lookup failure also leaves it empty.
			title = "";
			String feedbackStr = "";
			try {
				feedbackStr = getFeedbackForGradebookEvent(info);
				feedbackStr = formatHtmlText(feedbackStr);
				
				if (StringUtil.notEmpty(feedbackStr) && SMS_MESSAGE_ASSEMBLER_TYPE.equals(info.getSourceType())) {
					title = generateMessage(SMS_MESSAGE_BUNDLE, SMS_MESSAGE_KEY_TITLE, info.getTitle(), feedbackStr);
				}
			}
			catch (Exception e) {
				LogServiceFactory.getInstance().logError("Error in loading grade by grade id.", e);
			}
		}
		
		info.setTitle(title);
		
		return info;
	}
	
	@Override
	public String generateSmsLinkMessage(Id courseId) {
		// Any event other than a grade update gets the needs-reconciliation link text.
		String key = isGradeUpdateEvent(_eventType) ? SMS_MESSAGE_KEY_GRADE : SMS_MESSAGE_KEY_RECON;
		return super.generateSmsLinkMessage(courseId, SMS_MESSAGE_BUNDLE, key);
	}

	@Override
	public boolean isSupported(String sourceType) {
		return SMS_MESSAGE_ASSEMBLER_TYPE.equals(sourceType);
	}
}
