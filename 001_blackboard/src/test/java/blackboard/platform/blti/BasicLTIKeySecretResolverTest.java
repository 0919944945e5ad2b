/*
 * Checks that the LTI key-secret resolver finds stored credentials in two ways. By consumer key, a
 * persisted provider credential and its permission come back as one result carrying the secret,
 * launch host and callback permissions. By placement handle, a system placement leads through its
 * approved domain config to that config's host and secret. Suffixes from System.nanoTime keep each
 * run's keys, hosts and handles apart.
 */
package blackboard.platform.blti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.persist.blti.BasicLTIProviderCredPermissionDAO;
import blackboard.persist.blti.BasicLTIProviderCredentialDAO;
import blackboard.platform.blti.impl.BasicLTIKeySecretResolverImpl;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BasicLTIKeySecretResolverTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void consumerKeyResolvesToStoredCredentialsAndPermissions()
  {
    String key = "key-" + System.nanoTime();
    BasicLTIProviderCredential cred = new BasicLTIProviderCredential();
    cred.setKey(key);
    cred.setSecret("s3cret");
    cred.setDomain("tool.example.org");
    BasicLTIProviderCredentialDAO.getInstance().persist(cred);
    BasicLTIProviderCredPermission perm = new BasicLTIProviderCredPermission();
    // The permission points at the credential through the id that persist assigned, so the
    // credential has to be persisted first.
    perm.setProviderCredIdId(cred.getId());
    perm.setPermission("grade:write");
    BasicLTIProviderCredPermissionDAO.getInstance().persist(perm);

    List<ResolvedKeySecret> resolved = new BasicLTIKeySecretResolverImpl().resolveByConsumerKey(key);

    // Exactly one match is expected, because the key is unique to this run.
    assertEquals(1, resolved.size());
    ResolvedKeySecret ks = resolved.get(0);
    assertEquals("s3cret", ks.getSecret());
    assertEquals("tool.example.org", ks.getProperty("launchHost"));
    // Permissions come back as a list property, compared here by List equality.
    assertEquals(List.of("grade:write"), ks.getProperty("callbackPermissions"));
    // An unknown key yields an empty list rather than null or an exception.
    assertTrue(new BasicLTIKeySecretResolverImpl().resolveByConsumerKey("unknown-" + key).isEmpty());
  }

  @Test
  void placementHandleResolvesThroughItsDomainConfig() throws Exception
  {
    String p = "pl" + System.nanoTime();
    // Starting from the generated default config means only the fields below need to be set.
    BasicLTIDomainConfig config = BasicLTIDomainConfigManagerFactory.getInstance().generateNewDefaultConfig();
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setDomain(p + ".tool.example");
    config.setPrimaryHost(host);
    config.setKey(p + "-key");
    config.setSecret(p + "-secret");
    config.setStatus(BasicLTIDomainConfig.Status.Approved);
    BasicLTIDomainConfigManagerFactory.getInstance().save(config);
    BasicLTIPlacement placement = new BasicLTIPlacement();
    placement.setType(BasicLTIPlacement.Type.System);
    placement.setName(p);
    placement.setHandle(p + "-handle");
    placement.setUrl("https://" + p + ".tool.example/launch");
    // The placement links to the config by an id that exists only after the save above.
    placement.setBasicLTIDomainConfigId(config.getId());
    placement.setAvailable(true);
    BasicLTIPlacementManager.Factory.getInstance().saveSystemPlacement(placement);

    // The second argument is null, so the placement is resolved from its handle alone.
    ResolvedKeySecret ks = new BasicLTIKeySecretResolverImpl().resolveByPlacementHandle(p + "-handle", null);

    assertEquals(p + ".tool.example", ks.getProperty("launchHost"));
    // Only the prefix is checked, since the config's secret was built as p + "-secret".
    assertTrue(ks.getSecret().startsWith(p));
  }
}
