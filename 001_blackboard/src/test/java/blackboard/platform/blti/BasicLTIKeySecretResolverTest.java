package blackboard.platform.blti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    perm.setProviderCredIdId(cred.getId());
    perm.setPermission("grade:write");
    BasicLTIProviderCredPermissionDAO.getInstance().persist(perm);

    List<ResolvedKeySecret> resolved = new BasicLTIKeySecretResolverImpl().resolveByConsumerKey(key);

    assertEquals(1, resolved.size());
    ResolvedKeySecret ks = resolved.get(0);
    assertEquals("s3cret", ks.getSecret());
    assertEquals("tool.example.org", ks.getProperty("launchHost"));
    assertEquals(List.of("grade:write"), ks.getProperty("callbackPermissions"));
    assertTrue(new BasicLTIKeySecretResolverImpl().resolveByConsumerKey("unknown-" + key).isEmpty());
  }
}
