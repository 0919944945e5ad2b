/*
 * Checks that the data integration upgrade listener is registered at the upgrade extension point,
 * then saves an integration with a plain password and runs the listener by hand. The integration
 * is read back by its guid from the full list of integrations the manager loads.
 */
package blackboard.platform.dataintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.upgrade.UpgradeListener;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upgrade listener bound for the upgrade handler encrypts the shared passwords that data
 * integrations still store in plain text, and the integrations read them back decrypted.
 */
class DataIntegrationUpgradeListenerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Finds the integration with the given guid; Optional.get throws NoSuchElementException when
   * none matches, which fails the test.
   */
  private static DataIntegration load(String guid)
  {
    return DataIntegrationManagerFactory.getInstance().loadAllDataIntegrations().stream()
        .filter(i -> guid.equals(i.getGuid())).findFirst().get();
  }

  @Test
  void plainPasswordsAreEncrypted() throws Exception
  {
    // The listener must be among the extensions registered at UpgradeListener.EXTENSION_POINT.
    assertTrue(ExtensionRegistryFactory.getInstance().<UpgradeListener> getExtensions(UpgradeListener.EXTENSION_POINT)
        .stream().anyMatch(l -> l instanceof DataIntegrationUpgradeListener));

    DataIntegration integration = new DataIntegration();
    integration.setName("SIS feed " + System.nanoTime());
    // Stores the password as the raw value, the form the listener is expected to encrypt.
    integration.setRawAuthPassword("s3cret");
    DataIntegrationManagerFactory.getInstance().saveDataIntegration(integration);

    // The listener is called directly instead of waiting for an upgrade.
    new DataIntegrationUpgradeListener().onUpgradeComplete();

    DataIntegration stored = load(integration.getGuid());
    // The raw stored value must differ from the plain text, while getAuthPassword must give the
    // plain text back.
    assertNotEquals("s3cret", stored.getRawAuthPassword());
    assertEquals("s3cret", stored.getAuthPassword());
  }
}
