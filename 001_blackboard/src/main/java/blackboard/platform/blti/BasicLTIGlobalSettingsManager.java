package blackboard.platform.blti;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig.SendUserData;
import blackboard.data.blti.BasicLTIDomainConfig.Status;

/**
 * The institution-wide LTI settings: whether grade callbacks are allowed and the defaults given to
 * new tool provider (domain) configurations.
 */
public interface BasicLTIGlobalSettingsManager
{
  /**
   * Whether tool providers may call back with grades; the send and splash values below are
   * defaults for new domain configurations.
   */
  boolean isGradingEnabled();

  boolean isMembershipServiceAllowed();

  boolean isSendEmailDefault();

  boolean isSendNameDefault();

  boolean isSendRoleDefault();

  boolean isSendBatchUidDefault();

  boolean isSendUuidDefault();

  SendUserData getDefaultSendUserData();

  FormattedText getDefaultSplashMessage();

  boolean isUseSplashDefault();

  /** @return the status a newly seen tool provider domain gets */
  Status getDefaultToolProviderStatus();
}
