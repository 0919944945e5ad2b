package blackboard.platform.dataintegration;

import blackboard.encryption.PasswordPropertyEncryptor;
import blackboard.platform.upgrade.UpgradeHandler;
import blackboard.platform.upgrade.UpgradeListener;
import blackboard.util.StringUtil;

/**
 * Encrypts the stored shared passwords of the data integrations.
 */
public class DataIntegrationUpgradeListener implements UpgradeListener
{

  private static final String SIS_SHARED_PASS_ENCRYPTED = "SisSharedPasswordsEncrypted";

  /**
   * The key passed here must match the one built from getRegistryTrackingKey, or the check never
   * reports the encryption as done.
   */
  public static boolean hasUpgradeCompleted()
  {
    //the listener has been processed once a last processed version is stored for its tracking key
    return StringUtil.notEmpty(UpgradeHandler.getLastProcessedVersion("blackboard.upgrade.listener." + SIS_SHARED_PASS_ENCRYPTED));
  }
  
  @Override
  public UpgradeListenerRunPolicy runPolicy()
  {
    // Runs once per system, so every password is converted a single time.
    return UpgradeListener.UpgradeListenerRunPolicy.RunOnce;
  }

  @Override
  public String getRegistryTrackingKey()
  {
    return SIS_SHARED_PASS_ENCRYPTED;
  }

  @Override
  public void onUpgradeComplete() throws Exception
  {
    DataIntegrationManager integrationFactory = DataIntegrationManagerFactory.getInstance();
    for(DataIntegration integration : integrationFactory.loadAllDataIntegrations())
    {
      // getAuthPassword leaves empty values unchanged and is expected here to return plaintext
      // stored values as they are, so equality with the raw value marks a password not yet
      // encrypted.
      String password = integration.getAuthPassword();
      if(StringUtil.isEqual(password, integration.getRawAuthPassword()))
      {
        //re-save password to encrypt if the provided password matches the raw authPassword
        //(the stored password is not encrypted yet)
        integration.setRawAuthPassword(PasswordPropertyEncryptor.encrypt(password));
        // Saved per integration, so an integration whose password was already encrypted is left
        // untouched.
        integrationFactory.saveDataIntegration(integration);
      }
    }
  }

}
