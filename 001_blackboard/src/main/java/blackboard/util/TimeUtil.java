package blackboard.util;

import java.util.Calendar;

/**
 * For System Time Management
 */
public class TimeUtil {

	/**
	 * Checks if the time specified falls between the last checked time
	 * and the current time.
	 *
	 * @param triggerTimeStr The time to be triggered specified in "HH:mm" string format
	 * @param currentTime The time to be passed as a Calendar object
	 * @param lastCheckedTime The time to be passed as a Calendar object
	 * @return True if the triggered time is after lastCheckedTime and before currentTime,
	 *          otherwise, return false.
	 */
	public static boolean hasScheduledTimeArrived(String triggerTimeStr, Calendar currentTime, Calendar lastCheckedTime) {

		// Expects "H:mm" or "HH:mm"; a string without a colon gives indexOf -1 and substring then
		// throws.
		triggerTimeStr = triggerTimeStr.trim();
		//Calculate the triggered hour and minute
		int pos = triggerTimeStr.indexOf(":");
		int triggerHour = Integer.parseInt(triggerTimeStr.substring(0, pos));//Triggered hour
		int triggerMin = Integer.parseInt(triggerTimeStr.substring(pos + 1));//Triggered minutes
		// Starts from now, with seconds and milliseconds cleared so the trigger is the start of
		// its minute.
		Calendar triggerTime = Calendar.getInstance();
		triggerTime.set(Calendar.HOUR_OF_DAY,triggerHour);
		triggerTime.set(Calendar.MINUTE, triggerMin);
		triggerTime.set(Calendar.SECOND, 0);
		triggerTime.set(Calendar.MILLISECOND, 0);

		//The check interval spans a day change: place the trigger on the day of the last check
		if(lastCheckedTime.get(Calendar.DAY_OF_YEAR)!=currentTime.get(Calendar.DAY_OF_YEAR)
				&& (triggerTime.get(Calendar.HOUR_OF_DAY)>lastCheckedTime.get(Calendar.HOUR_OF_DAY)
					|| (triggerTime.get(Calendar.HOUR_OF_DAY)==lastCheckedTime.get(Calendar.HOUR_OF_DAY)
						&& triggerTime.get(Calendar.MINUTE)>lastCheckedTime.get(Calendar.MINUTE)))){
			// Example: last check 23:50 day 100, now 00:10 day 101, trigger 23:55; it is moved to
			// day 100 so it falls inside the interval. Across a year boundary DAY_OF_YEAR alone
			// keeps the current year.
			triggerTime.set(Calendar.DAY_OF_YEAR, lastCheckedTime.get(Calendar.DAY_OF_YEAR));
		}


		// Both ends are exclusive: a trigger exactly equal to either check time is not reported.
		return triggerTime.after(lastCheckedTime) && triggerTime.before(currentTime);//Check if triggered time lies within the checked interval


	}

}
