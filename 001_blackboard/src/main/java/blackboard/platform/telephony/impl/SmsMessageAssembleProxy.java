package blackboard.platform.telephony.impl;

import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.telephony.SmsMessageAssembleStrategy;

/**
 * This is the proxy class for assemble SMS message according to the feature type.
 *
 */
public class SmsMessageAssembleProxy extends BaseSmsMessageAssembleImpl {
	
	/** The actual assemble strategy will be delegated by this proxy according to different scenario. */
	private SmsMessageAssembleStrategy _assembleStrategy = null;
	/** Notification distribution information needed to be assembled. */
	private NotificationDistributionInfo _info;
	
	/**
	 * load all kinds of assemble strategy into the memory
	 */
	private void initialize() {
		// Each proxy clears and re-registers the assemblers so the list holds exactly these five
		// in this order; the first one that supports the source type wins.
		unregisterAll();
		register(new SmsGradeColumnMessageAssembleImpl());
		register(new SmsAssessmentMessageAssembleImpl());
		register(new SmsCourseMessageAssembleImpl());
		register(new SmsDiscussionForumMessageAssembleImpl());
		register(new SmsDiscussionMessageAssembleImpl());
	}

	public SmsMessageAssembleProxy (NotificationDistributionInfo info) throws NullPointerException {
		initialize();
		_info = info;
		// Locate the strategy and set it as the assemble strategy
		for (SmsMessageAssembleStrategy assembler : _registeredAssembler) {
			// If no assembler matches, the strategy stays null and assemble or
			// generateSourceLinkMessage throws NullPointerException; a null info fails here as
			// well.
			if (assembler.isSupported(info.getSourceType())) {
				_assembleStrategy = assembler;
				break;
			}
		}
	}

	public NotificationDistributionInfo assemble() {
		return _assembleStrategy.assemble(_info);
	}

	public String generateSourceLinkMessage() {
		return _assembleStrategy.generateSmsLinkMessage(_info.getCourseId());
	}
}
