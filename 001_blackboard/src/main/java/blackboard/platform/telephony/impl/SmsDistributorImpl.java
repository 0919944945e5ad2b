package blackboard.platform.telephony.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.DistributorCharacteristics;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsManager;
import blackboard.platform.telephony.SmsTransportLayerException;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.ConnectUtils;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the implementation class for the SMS distributor.
 */
public class SmsDistributorImpl extends  BaseTelephonyDistributorImpl {
	/** The key used for sending and retrieving location properties of distributors of type SMS. */
	public static final String DIST_KEY = "TM";

	/** The course name length after truncating for 01 option */
	private static final int CHOPPED_COURSE_NAME_LENGTH = 15;

	/** The course name length after truncating for Ultra ENABLED 01 option */
	private static final int CHOPPED_ULTRA_ENABLED_COURSE_NAME_LENGTH = 20;

	/**
	 * Default Constructor.
	 */
	public SmsDistributorImpl() throws PersistenceException {
		super();
	}

	/**
	 * Post the notifications given by individual columbus messages and a correspnding distribution info
	 * object.
	 * @param distributionMessages list of DistributionMessage objects.
	 * @throws DistributionException if the messages cannot be sent
	 */
	@Override
	public void postNotifications( List<DistributionMessage> distributionMessages ) throws DistributionException {
		// Messages from every notification are gathered first and handed to the SMS manager in one
		// batch, so a send failure affects the whole list rather than a single notification.
		List<SmsManager.Message> messages = new LinkedList<SmsManager.Message>();
		
		// With Ultra UI enabled each notification yields two texts, the assembled message and then
		// a separate link message, both addressed to the same target users.
		boolean isUltraUiEnabled = UltraUiManager.Factory.getInstance().isUltraUiEnabled();
		if (isUltraUiEnabled) {
			for ( DistributionMessage info : distributionMessages) {
				try {
					NotificationDistributionInfo ndInfo = info.getInfo();
					SmsMessageAssembleProxy smsMessageAssembler = new SmsMessageAssembleProxy(ndInfo);
					// The assembler may replace the info or return null; a null result means this
					// notification produces no text at all.
					ndInfo = smsMessageAssembler.assemble();

					// Nothing to send for this notification
					if (ndInfo == null) {
						continue;
					}
					// send the ultra message first
					SmsManager.Message msg = new SmsManager.Message(this.generateMessageBody(ndInfo, info.getMessage()),
							info.getTargetUsers());
					messages.add(msg);
					// then send the link message
					String linkMessage = smsMessageAssembler.generateSourceLinkMessage();
					messages.add(new SmsManager.Message(linkMessage, info.getTargetUsers()));
				}
				catch (NullPointerException npe) {
					LogServiceFactory.getInstance().logError("Notification distribution information processing is failed.", npe);
				}
			}
		}
		else {
			distributionMessages.forEach(it -> {	
				SmsManager.Message msg = new SmsManager.Message(this.generateMessageBody(it.getInfo(), it.getMessage()),
							it.getTargetUsers());
					messages.add(msg);	
			});
		}

		SmsManager smsManager = getSmsManager();
			
		try {
			// The send time is passed through the time restriction adjustment, so delivery may be
			// deferred rather than immediate.
			smsManager.sendTextMessages( messages, modifyForTimeRestrictions( new Date() ) );
		} 
		catch (SmsInitializeSendException | SmsTransportLayerException e) {
			// Both send exceptions are rewrapped as a DistributionException carrying a localized
			// failure message, keeping the original as the cause.
			String msg = getResourceBundle().getString( "nautilus.sms.distributor.failure" );
			throw new DistributionException( msg, e );
		}
	}

	/**
	 * Returns true if this distributor is enabled and ready to post messages.
	 * @return true if this distributor is enabled and ready to post messages, false otherwise
	 */
	@Override
	public boolean isEnabled() {
		boolean retVal = false;
			
		SmsManager smsMgr = getSmsManager();

		// Enabled only when a provider is available and the admin SMS setting maps to AVAILABLE;
		// any other setting value leaves this false.
		if ( smsMgr != null && smsMgr.isSmsProviderAvailable() ) {
			NotificationGeneralSetting smsGeneralSetting = 
				InternalNotificationStoreManagerFactory.getInstance().getGeneralSetting( 
						NotificationGeneralSetting.AdminAttribute.SMS_SETTING,
						NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null );
			NotificationGeneralSetting.SmsSettingValue smsSetting = NotificationGeneralSetting.SmsSettingValue.getSettingValueByMappingKey
						( smsGeneralSetting.getAttributeValue() );
			if ( smsSetting == NotificationGeneralSetting.SmsSettingValue.AVAILABLE ) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns notification message indicating if the user can receive SMS notifications
	 * @param userId id of the user to check for
	 * @return String message indicating if the user can receive SMS notifications
	 */
	@Override
	public String isEnabledForUser( Id userId ) {
		try {
			if ( null != userId ) {
				//First check if the user has opted out of receiving SMS notifications
				if ( !DistributionManagerFactory.getInstance().isDistributorAvailable( DIST_KEY, userId ) ) {
					return getResourceBundle().getString( "nautilus.sms.distributor.optout.note" );
				}
				else {
					// The missing-number note is shown only when the distributor is enabled; a
					// disabled distributor with no number on file returns null.
					if (isEnabled() && StringUtil.isEmpty(ConnectUtils.getSmsNumber(userId, ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData()))){
						return getResourceBundle().getString( "nautilus.sms.distributor.user.note" );
					}
					else{
						return null;
					}
				} 
			}
			
			return null;
		}
		catch (PersistenceException pe) {
			String msg = "Error generating user id or loading user info from the database in sms distributor.";
			LogServiceFactory.getInstance().logError(msg, pe);
			return null;
		}
	}
	
	/**
	 * Indicates if notifications of the given category and type are available for this distributor for
	 * the given user (or list of users)
	 * @param sourceType the notification category type
	 * @param eventType the notification category event type
	 * @param userId the id of the user to check or null if the user is not specified.
	 * @param contextType the context the users should receive notifications in. USERS_AVAILABLE defaults 
	 * to USERS_FORCED.
	 * @return boolean indicating if the notification type is available
	 */
	@Override
	public boolean isNotificationAvailable( String sourceType, String eventType, Id userId, NotificationMethodSetting.ContextType contextType ) {
		
		// Every category and event type is reported as available for SMS regardless of the
		// arguments.
		return true;
	}

	/**
	 * Extract attributes from the notification info object and format them into a single sms message.
	 * @param info the notification info providing the values to resolve
	 * @param message the notification to be transformed into a message
	 * @return the string message
	 */
	@Override
	protected String generateMessageBody( NotificationDistributionInfo info, SimpleMessage message ) {
		String retVal = null;
		
		// Formatting the dates yields the info used for resolving, and the truncation steps below
		// change its course name and owner before re-resolving.
		NotificationDistributionInfo smsInfo = formatDates( info );
		Resolver resolver = DistributionMessageFormatter.getResolver( smsInfo );
		
		String body = message.getBody();
		
		if ( body != null ) {
			// try 3 different ways of truncation to get the message within the maximum text message length
			for ( int index = 0; index < 3; index++ ) {
				retVal = resolver.resolve( body );
				retVal = removeInvalidChars( retVal );
				// The limit is recomputed on every pass because the resolved text decides it; text
				// needing UCS-2 gets half the normal limit.
				int textMsgMaxLength = getTextMsgMaxLength( retVal );
				if ( retVal.length() <= textMsgMaxLength) {
					// body now fits, return it
					break;
				}
				switch ( index ) {
					case 0: {
						//First truncate the course name if it is more than 15 characters and try again
						if ( smsInfo.getCourseName() != null && smsInfo.getCourseName().length() > CHOPPED_COURSE_NAME_LENGTH ) {
							// Ultra keeps up to 20 characters using the end-replacing truncation,
							// but only for names longer than 20, so a 16 to 20 character name is
							// left whole.
							if (UltraUiManager.Factory.getInstance().isUltraUiEnabled()) {
								if (smsInfo.getCourseName().length() > CHOPPED_ULTRA_ENABLED_COURSE_NAME_LENGTH) {
									smsInfo.setCourseName(StringUtil.truncateStringReplaceEnd(smsInfo.getCourseName(), CHOPPED_ULTRA_ENABLED_COURSE_NAME_LENGTH));
								}
							}
							else {
								// substring(0, 14) keeps 14 characters, one fewer than the
								// constant; for example, a 30 character name becomes 14.
								smsInfo.setCourseName( smsInfo.getCourseName().substring(0, CHOPPED_COURSE_NAME_LENGTH-1) );
							}
						}
						break;
					}
					case 1: {
						//Next truncate the first name and last name to the first initial and always first
						//followed by last name
						if ( smsInfo.getOwner() != null ) {
							String sendersName = formatOwnerName(smsInfo,BbLocale.Name.GIVEN_INITIAL_FAMILY_NAME);
							smsInfo.setOwner(sendersName);
						}
	
						break;
					}
					case 2: {
						//Last ditch effort, cut the message itself down to the maximum length
						if (UltraUiManager.Factory.getInstance().isUltraUiEnabled()) {
							// A body ending in a quote keeps its closing quote by using "..."
							// followed by the quote as the replacement ending.
							if ( !retVal.endsWith("\"")) {
								retVal = StringUtil.truncateStringReplaceEnd( retVal, textMsgMaxLength );
							}
							else {
								retVal = StringUtil.truncateStringReplaceEnd( retVal, textMsgMaxLength,
										"...".concat("\"") );
							}
						}
						else {
							// Keeps textMsgMaxLength - 1 characters, e.g. 159 for a 160 limit.
							retVal = retVal.substring( 0, textMsgMaxLength - 1 );
						}
						break;
					}
				}
				// re-create the resolver with the updated info
				resolver = DistributionMessageFormatter.getResolver( smsInfo );
			}
		}

		return( retVal );
	}

	/**
	 * Format date to locale specific short string
	 * @param date the date to format
	 * @param locale the locale to format with
	 * @return text string for the date
	 */
	@Override
	protected String formatDate( Calendar date, BbLocale locale ) {
		if ( date != null ) {
			return( locale.formatDate( date.getTime(), BbLocale.Date.SHORT ) );
		}
		// A missing date is rendered as an empty string, not null.
		return( "" );
	}

	/**
	 * Returns user id's intended destination for notifications from this distributor
	 * @param userId id of the user to check for
	 * @return String with the intended destination for notifications from this distributor or null if not 
	 * enabled for the user
	 */
	@Override
	public String getDestination( Id userId ) {
		try {
			//Get associated user's mobile phone number 
			ConnectSynchronizationData syncData = ConnectSynchronizationManagerFactory.getInstance().getSynchronizationData();
			// Without synchronization data no number can be looked up, so there is no destination.
			if(null == syncData){
				return null;
			}			
			String phoneNumber = ConnectUtils.getSmsNumber(userId, syncData);
			if(StringUtil.notEmpty(phoneNumber)){
				// The destination text is the phone number followed by the delivery window,
				// separated by a comma.
				return phoneNumber+", "+ ConnectUtils.getSmsT2vDeliveryWindow();
			}else{
				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "nautilus" );
				return bundle.getString("nautilus.customization.general.sms.t2v.no.phone");
			}
		}
		catch (PersistenceException pe) {
			String msg = "Error while generating user id from user id string to get SMS distributor " +
			"destination";
			LogServiceFactory.getInstance().logError(msg, pe);
			return null;
		}	
	}
	
	 /**
     * Used to grab the necessary data to send to the client
     * @return the DistributorCharacteristics of this distributor
     */
    @Override
    public DistributorCharacteristics getDistributorCharacteristics(){
    	BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "nautilus_messages" );
    	HashMap<String, String> labels = new HashMap<String, String>();
    	
    	labels.put("distributorName", bundle.getString("nautilus.sms.distributor.name"));
    	labels.put("distributorDestinationLabel", bundle.getString("nautilus.sms.distributor.destinationLabel"));
    	
    	// The constant 2 is passed through to the characteristics unchanged alongside the settings
    	// map and labels.
    	return new DistributorCharacteristics( DIST_KEY, "nautilus.settings.method.sms", false, 2,
    			getAdminSettingAvailablityMap(), labels);
    }
    
    /**
	 * Removes invalid SMS content to avoid failure at Connect API.
	 * UCS-2 encoded content (e.g. emoji) is returned unchanged when Ultra UI is enabled.
	 * @param sMessage message
	 * @return modified message
	 */
	@Override
	public String removeInvalidChars(String sMessage) {
		// Under Ultra, text containing characters outside the allowed set is sent unchanged, and
		// the length limit is then halved instead of the characters being stripped.
		if (UltraUiManager.Factory.getInstance().isUltraUiEnabled() && isUCS2Encoding(sMessage)) {
			LogServiceFactory.getInstance().logWarning("Message is UCS encoding: " + sMessage);
			return sMessage;
		}

		return super.removeInvalidChars(sMessage);
	}
    
	/**
     * @return A hashmap of all sms admin settings
     */
    private static HashMap<String, Boolean> getAdminSettingAvailablityMap(){
    	HashMap<String, Boolean> adminSettingMap = new HashMap<String, Boolean>();
    	// Only AlwaysOff and DefaultOff are marked available; every other admin setting maps to
    	// false.
    	for(DistributorCharacteristics.AdminSetting adminSetting: DistributorCharacteristics.AdminSetting.values()){
    		if(adminSetting == DistributorCharacteristics.AdminSetting.AlwaysOff 
    				|| adminSetting == DistributorCharacteristics.AdminSetting.DefaultOff){
    			adminSettingMap.put(adminSetting.sName(), true);
    		}
    		else{
    			adminSettingMap.put(adminSetting.sName(), false);
    		}
    	}
    	
    	return adminSettingMap;
    }
    
    /**
	 * Check if the inputed message is Unicode encoding.
	 * 
	 * @param message incoming message to be checked
	 * @return true if the message contains unicode characters. false otherwise
	 */
	private boolean isUCS2Encoding(String message) {
		// The pattern is compiled on every call, and any single match of the invalid-character
		// expression counts as UCS-2.
		Pattern INVALID_PATTERN = Pattern.compile(ConnectUtils.getInvalidConnectCharacters());
		//Find the invalid characters in message
		Matcher matcher = INVALID_PATTERN.matcher(message);
		
		return matcher.find();
	}

	/**
	 * Returns accurate text message max length.
	 * Since UCS-2 character occupies 2 bytes compared to GSM-7 which is 1 byte,
	 * UCS-2 text missage max length will be half of GSM-7 text message max length.
	 * 
	 * @param message text message.
	 * @return text message max length.
	 */
	private int getTextMsgMaxLength(String message) {
		// For example, a 160 character limit becomes 80 once the text contains any such character.
		return isUCS2Encoding(message) ? getSmsManager().getTextMsgMaxLength() / 2
				: getSmsManager().getTextMsgMaxLength();
	}
	

}
