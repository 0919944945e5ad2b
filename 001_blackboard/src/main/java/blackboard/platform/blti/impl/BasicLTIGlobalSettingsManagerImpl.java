/*
 * Each getter reads one registry key on every call, with no caching, and falls back to a fixed
 * value when the key is absent. Boolean settings go through SystemRegistryUtil.getBoolean with a
 * default. The two enum settings are read as strings and matched by name, ignoring case. The
 * splash message is wrapped as HTML text.
 */
package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig.SendUserData;
import blackboard.data.blti.BasicLTIDomainConfig.Status;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;
import blackboard.util.StringUtil;

/**
 * Reads the global LTI settings from the system registry (keys blti_*). A missing key gives the
 * default: grade callbacks on, new domains need approval, nothing about the user is sent.
 */
public class BasicLTIGlobalSettingsManagerImpl implements BasicLTIGlobalSettingsManager
{
  /**
   * These key names are public, so other code can read or write the same registry entries.
   */
  public static final String KEY_GRADING_ENABLED = "blti_grading_enabled";
  public static final String KEY_MEMBERSHIP_SERVICE = "blti_membership_service_allowed";
  public static final String KEY_SEND_EMAIL = "blti_send_email_default";
  public static final String KEY_SEND_NAME = "blti_send_name_default";
  public static final String KEY_SEND_ROLE = "blti_send_role_default";
  public static final String KEY_SEND_BATCH_UID = "blti_send_batch_uid_default";
  public static final String KEY_SEND_UUID = "blti_send_uuid_default";
  public static final String KEY_SEND_USER_DATA = "blti_send_user_data_default";
  public static final String KEY_SPLASH_MESSAGE = "blti_splash_message_default";
  public static final String KEY_USE_SPLASH = "blti_use_splash_default";
  public static final String KEY_TOOL_PROVIDER_STATUS = "blti_default_tool_provider_status";

  @Override
  public boolean isGradingEnabled()
  {
    // Grading is the only boolean setting whose default is true; every other boolean defaults to
    // false.
    return SystemRegistryUtil.getBoolean(KEY_GRADING_ENABLED, true);
  }

  @Override
  public boolean isMembershipServiceAllowed()
  {
    return SystemRegistryUtil.getBoolean(KEY_MEMBERSHIP_SERVICE, false);
  }

  @Override
  public boolean isSendEmailDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_SEND_EMAIL, false);
  }

  @Override
  public boolean isSendNameDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_SEND_NAME, false);
  }

  @Override
  public boolean isSendRoleDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_SEND_ROLE, false);
  }

  @Override
  public boolean isSendBatchUidDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_SEND_BATCH_UID, false);
  }

  @Override
  public boolean isSendUuidDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_SEND_UUID, false);
  }

  @Override
  public SendUserData getDefaultSendUserData()
  {
    // The stored name is compared to each SendUserData constant, ignoring case, so "never" matches
    // Never.
    String value = SystemRegistryUtil.getPersistentString(KEY_SEND_USER_DATA, null);
    for (SendUserData s : SendUserData.values())
    {
      if (s.name().equalsIgnoreCase(StringUtil.valueOf(value, "")))
      {
        return s;
      }
    }
    // An absent or unrecognised value, such as a misspelt name, ends the loop without a match and
    // yields Never.
    return SendUserData.Never;
  }

  @Override
  public FormattedText getDefaultSplashMessage()
  {
    // With no stored message the result is an empty HTML FormattedText, never null, so callers
    // need no null check.
    return new FormattedText(SystemRegistryUtil.getPersistentString(KEY_SPLASH_MESSAGE, ""), FormattedText.Type.HTML);
  }

  @Override
  public boolean isUseSplashDefault()
  {
    return SystemRegistryUtil.getBoolean(KEY_USE_SPLASH, false);
  }

  @Override
  public Status getDefaultToolProviderStatus()
  {
    // This uses the same case-insensitive match as getDefaultSendUserData: a stored "approved"
    // returns Status.Approved.
    String value = SystemRegistryUtil.getPersistentString(KEY_TOOL_PROVIDER_STATUS, null);
    for (Status s : Status.values())
    {
      if (s.name().equalsIgnoreCase(StringUtil.valueOf(value, "")))
      {
        return s;
      }
    }
    // With no key or no matching name, new tool provider domains get NeedsApproval.
    return Status.NeedsApproval;
  }
}
