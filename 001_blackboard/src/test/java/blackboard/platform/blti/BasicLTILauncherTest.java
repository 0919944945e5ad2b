/*
 * Checks the parameters that BasicLTILauncher prepares for a launch. With a secret, they carry the
 * LTI message fields and an OAuth signature that the net.oauth validator accepts for that secret
 * only. Without a secret, no parameter starting with oauth_ appears.
 */
package blackboard.platform.blti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.SimpleOAuthValidator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BasicLTILauncherTest
{
  private static final String URL = "https://tool.example.org/launch";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Rebuilds a POST to URL from the prepared parameters, so the validator recomputes the signature
   * over the same method, URL and parameters.
   */
  private static OAuthMessage message(Map<String, String> params)
  {
    return new OAuthMessage("POST", URL, params.entrySet());
  }

  private static OAuthAccessor accessor(String secret)
  {
    // A consumer with the launcher's key and the given secret, so only the secret differs between
    // the two validations.
    return new OAuthAccessor(new OAuthConsumer(null, "tool-key", secret, null));
  }

  @Test
  void launchParametersAreSignedWithTheSecret() throws Exception
  {
    Map<String, String> params = new BasicLTILauncher(URL, "tool-key", "tool-secret", "link-42", false).prepareParameters();

    assertEquals("basic-lti-launch-request", params.get("lti_message_type"));
    assertEquals("link-42", params.get("resource_link_id"));
    assertEquals("tool-key", params.get("oauth_consumer_key"));
    // Returning without an exception means the signature matches tool-secret.
    new SimpleOAuthValidator().validateMessage(message(params), accessor("tool-secret"));
    // A different secret gives a different expected signature, so validation throws
    // OAuthException.
    assertThrows(OAuthException.class, () -> new SimpleOAuthValidator().validateMessage(message(params), accessor("other")));
  }

  @Test
  void launchWithoutSecretIsUnsigned()
  {
    Map<String, String> params = new BasicLTILauncher(URL, "tool-key", null, "link-43", false).prepareParameters();

    assertTrue(params.containsKey("lti_version"));
    assertFalse(params.keySet().stream().anyMatch(k -> k.startsWith("oauth_")));
  }
}
