/*
 * Checks three extension points through their factories. Cloud storage reports itself available
 * according to registry keys. The gateway helper signs a JWT that verifies with the same
 * HMAC-SHA256 secret. Running every clone-reset handler removes a registered peer service and
 * changes the installation id. The tests write to the shared system registry and peer discovery,
 * so their state outlives each test.
 */
package blackboard.platform.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.cloudstorageintegration.CloudStorageIntegrationManager;
import blackboard.platform.cloudstorageintegration.impl.CloudStorageIntegrationManagerImpl;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.gatewayclient.GatewayClientHelper;
import blackboard.platform.install.CloneResetHandler;
import blackboard.test.PlatformTestSupport;
import blackboard.util.GeneralUtil;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cloud-storage, gateway-client and clone-reset extension points answer through the
 * implementations bound to them.
 */
class ExtensionPointBindingsTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void cloudStorageIsOfferedOnceConfigured()
  {
    CloudStorageIntegrationManager manager = CloudStorageIntegrationManager.Factory.getInstance();
    // With an empty client id the manager reports cloud storage as not available.
    SystemRegistryUtil.setString(CloudStorageIntegrationManagerImpl.CLIENT_ID_KEY, "");
    assertFalse(manager.isKloudlessAvailable());
    SystemRegistryUtil.setString(CloudStorageIntegrationManagerImpl.CLIENT_ID_KEY, "app-1");
    // Availability is only asserted after both the client id and the endpoint are set.
    SystemRegistryUtil.setString(CloudStorageIntegrationManagerImpl.ENDPOINT_KEY, "https://storage.example.org/v1");
    assertTrue(manager.isKloudlessAvailable());
    assertEquals("app-1", manager.getKloudlessClientId());
  }

  @SuppressWarnings("unchecked")
  @Test
  void gatewayTokensAreSigned()
  {
    JSONObject payload = new JSONObject();
    payload.put("sub", "user-7");
    payload.put("tenant", "bb");
    String token = GatewayClientHelper.Factory.getInstance().signJWT("gateway-secret", payload);
    // verify throws if the signature or algorithm does not match, so reaching the next line shows
    // the token was signed with HMAC256 and this secret.
    DecodedJWT jwt = JWT.require(Algorithm.HMAC256("gateway-secret")).build().verify(token);
    assertEquals("user-7", jwt.getSubject());
    assertEquals("bb", jwt.getClaim("tenant").asString());
  }

  @Test
  void cloneResetRenewsTheInstallation() throws Exception
  {
    // The nanoTime suffix keeps the service id distinct from those of other runs.
    String serviceId = "clone.reset.test." + System.nanoTime();
    PeerDiscoveryManagerFactory.getInstance().registerService(serviceId, "payload");
    String installationId = GeneralUtil.getSystemInstallationId();

    // Exactly two handlers must be bound, so adding or removing a binding changes this count.
    assertEquals(2, CloneResetHandler.Factory.getInstances().size());
    for (CloneResetHandler handler : CloneResetHandler.Factory.getInstances())
    {
      handler.onReset();
    }
    // After the reset, the service registered above is no longer found.
    assertTrue(PeerDiscoveryManagerFactory.getInstance().findPeers(serviceId, true).isEmpty());
    assertNotEquals(installationId, GeneralUtil.getSystemInstallationId());
    PeerDiscoveryManagerFactory.getInstance().unregisterService(serviceId);
  }
}
