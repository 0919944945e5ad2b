package blackboard.platform.telephony;

import blackboard.platform.telephony.impl.SmsManagerImpl;

/**
 * Hands out the SMS manager, created on first use.
 */
public final class SmsManagerFactory
{
  /**
   * Created when this class is first used, then shared by every caller.
   */
  private static final SmsManager INSTANCE = new SmsManagerImpl();

  private SmsManagerFactory()
  {
  }

  public static SmsManager getInstance()
  {
    return INSTANCE;
  }
}
