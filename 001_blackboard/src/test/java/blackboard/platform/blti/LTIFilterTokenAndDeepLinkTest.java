/*
 * Registers two LTIFilter classes under the parameter-filter extension point through an in-memory
 * extension source, then checks how BasicLTIParameterFilterHelper combines them. Parameter changes
 * run in listed order, a filter's null answer lets the other filter or the passed value decide, a
 * filter that throws is skipped for key rewriting, a rejection reaches the caller, and the splash
 * flag is chained through both. A second test verifies a JWT signed with a fresh RSA key, and the
 * last two parse deep-linking data strings. The source is added once before all tests and removed
 * after them, so the filter test depends on that shared registration.
 */
package blackboard.platform.blti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.platform.blti.impl.BasicLTIParameterFilterHelper;
import blackboard.platform.blti.util.BasicLTIDeepLinkingData;
import blackboard.platform.blti.util.BasicLTIJWTUtils;
import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.test.PlatformTestSupport;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Launch parameter filters (plug-in LTIFilter extensions run by BasicLTIParameterFilterHelper),
 * verification of a signed LTI 1.3 message, and the deep-linking return data.
 */
class LTIFilterTokenAndDeepLinkTest
{
  /** Adds a parameter, keeps the URL, fails on the key and never hides a domain. */
  public static class FirstFilter implements LTIFilter
  {
    /**
     * Throws BasicLTILaunchRejected for any URL containing "blocked". Otherwise it stores
     * custom_seen, so the second filter can show it ran afterwards on the same map.
     */
    public void filterParameters(String url, Map<String, String> blti, Map<String, String> custom)
    {
      if (url.contains("blocked"))
      {
        throw new BasicLTILaunchRejected("blocked tool");
      }
      custom.put("custom_seen", "first");
    }
    /**
     * Returning null here leaves the URL to the second filter, and leaves the secret to the value
     * passed into the helper.
     */
    public String rewriteUrl(String url) { return null; }
    /**
     * Always throws, so the helper can only return "key2" if it skips a filter that fails.
     */
    public String replaceKey(String url) { throw new IllegalStateException("broken filter"); }
    public String replaceSecret(String url) { return null; }
    /**
     * Inverts the incoming flag. SecondFilter inherits this method, so for true the helper's
     * chained result is true -> false -> true.
     */
    public boolean isUseSplashScreen(String url, boolean use) { return !use; }
    public FormattedText getSplashScreenMessage(String url, FormattedText message) { return null; }
    /**
     * Answers false for every domain, yet the helper returns true for tool.hidden, so this false
     * does not settle the answer.
     */
    public Boolean isHiddenFromAdmin(String domain) { return false; }
    public void onReturnFromLaunch(String c, String ct, String d, long t, String l, String li) { }
  }

  /** Sees the first filter's change and supplies URL, key and the hidden flag. */
  public static class SecondFilter extends FirstFilter
  {
    /**
     * Appends to the value the first filter stored, so "first,second" shows that one custom map
     * passes through both filters in the order their templates are listed.
     */
    public void filterParameters(String url, Map<String, String> blti, Map<String, String> custom)
    {
      custom.put("custom_seen", custom.get("custom_seen") + ",second");
    }
    /**
     * Only the scheme changes, and because the first filter answers null this becomes the helper's
     * result.
     */
    public String rewriteUrl(String url) { return url.replace("http:", "https:"); }
    public String replaceKey(String url) { return "key2"; }
    /**
     * Hidden only for domains ending in .hidden.
     */
    public Boolean isHiddenFromAdmin(String domain) { return domain.endsWith(".hidden"); }
  }

  /**
   * Kept so that stop() removes the same source that start() added.
   */
  private static ExtensionSource _source;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    Properties first = new Properties();
    // Each template names its filter class through CLASS_PROPERTY; the classes are found through
    // this test's class loader, passed to the source below.
    first.setProperty(ExtensionImplTemplate.CLASS_PROPERTY, FirstFilter.class.getName());
    Properties second = new Properties();
    second.setProperty(ExtensionImplTemplate.CLASS_PROPERTY, SecondFilter.class.getName());
    // Both templates register under this extension point id, which is the one the helper draws its
    // filters from in these tests.
    String point = "blackboard.platform.bltiParamFilter";
    ExtensionSourceInfo info = new ExtensionSourceInfo()
    {
      public String getVendorId() { return "test"; }
      public String getHandle() { return "ltifilters"; }
      public String getContextPath() { return "/webapps/test-ltifilters"; }
      public File getWebappDir() { return new File("."); }
    };
    _source = new SimpleExtensionSource(Arrays.asList(new ModuleTemplate("test-ltifilters", Arrays.asList(
        new ExtensionImplTemplate("test-ltifilters", "test.firstFilter", point, true, first),
        new ExtensionImplTemplate("test-ltifilters", "test.secondFilter", point, true, second)))),
        LTIFilterTokenAndDeepLinkTest.class.getClassLoader(), info);
    ExtensionManagerImpl.getInstance().addExtensionSource(_source);
  }

  @AfterAll
  static void stop()
  {
    ExtensionManagerImpl.getInstance().removeExtensionSource(_source);
  }

  @Test
  void filtersChangeLaunchInOrderAndMayRejectIt()
  {
    BasicLTIParameterFilterHelper helper = BasicLTIParameterFilterHelper.Factory.getInstance();
    Map<String, String> custom = new HashMap<>();
    // The blti map is left empty; only the custom map is inspected.
    helper.filterParameters("http://tool.example/launch", new HashMap<>(), custom);
    assertEquals("first,second", custom.get("custom_seen"));
    assertEquals("https://tool.example/launch", helper.rewriteUrl("http://tool.example/launch"));
    assertEquals("key2", helper.rewriteKey("http://tool.example/launch", "key1"), "a failing filter is skipped");
    // Neither filter replaces the secret, so the value passed in comes back unchanged.
    assertEquals("secret1", helper.rewriteSecret("http://tool.example/launch", "secret1"));
    assertTrue(helper.isUseSplashScreen("http://tool.example/launch", true), "chained: true -> false -> true");
    assertTrue(helper.isHiddenFromAdmin("tool.hidden"));
    assertEquals(false, helper.isHiddenFromAdmin("tool.example"));
    // The rejection thrown inside the first filter reaches the caller, unlike the
    // IllegalStateException from replaceKey, which the helper skips.
    assertThrows(BasicLTILaunchRejected.class,
                 () -> helper.filterParameters("http://blocked.example", new HashMap<>(), new HashMap<>()));
  }

  @Test
  void signedMessageVerifiesOnlyWithItsKeyAndUntouched() throws Exception
  {
    // Two independent 2048-bit RSA pairs: one signs the token, and the other must fail to verify
    // it.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    KeyPair otherKeys = generator.generateKeyPair();
    String jwt = JWT.create().withIssuer("https://tool.example").withClaim("nonce", "n-1")
        .withClaim("https://purl.imsglobal.org/spec/lti/claim/message_type", "LtiDeepLinkingResponse")
        .sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    // The verifier takes the public key as Base64 of getEncoded, which for an RSA public key is
    // its X.509 encoding.
    String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    BasicLTIJWTUtils utils = BasicLTIJWTUtils.Factory.getInstance();

    // Returns without an exception when the key and signature match.
    utils.verifyJWT("RS256", publicKey, jwt);

    String otherKey = Base64.getEncoder().encodeToString(otherKeys.getPublic().getEncoded());
    assertThrows(JWTVerificationException.class, () -> utils.verifyJWT("RS256", otherKey, jwt));
    // A JWT has three dot-separated Base64url parts: header, payload and signature.
    String[] parts = jwt.split("\\.");
    // Only the payload is replaced and the original signature is kept, so the signature no longer
    // covers the content and verification fails even with the right key.
    String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("{\"iss\":\"https://evil.example\"}".getBytes()) + "." + parts[2];
    assertThrows(JWTVerificationException.class, () -> utils.verifyJWT("RS256", publicKey, tampered));
    // The algorithm name has to match exactly: lower-case rs256 gives IllegalArgumentException
    // rather than a verification failure.
    assertThrows(IllegalArgumentException.class, () -> utils.verifyJWT("rs256", publicKey, jwt));
  }

  @Test
  void deepLinkingDataRoundTripsAndRejectsBadInput()
  {
    // Fields are separated by "::" in this order: course id, content id, position, new window,
    // from Ultra, placement id and nonce. Here the empty second field gives a null content id.
    BasicLTIDeepLinkingData data = BasicLTIDeepLinkingData.parseDataString("_12_1::::3::true::false::_5_1::abc");
    assertEquals("_12_1", data.getCourseId().toExternalString());
    assertNull(data.getContentId());
    assertEquals(3, data.getPosition());
    assertTrue(data.getNewWindow());
    assertEquals(false, data.getFromUltra());
    assertEquals("_5_1", data.getPlacementId().toExternalString());
    // getDataString rebuilds the same string, writing the null content id back as an empty field.
    assertEquals("_12_1::::3::true::false::_5_1::abc", data.getDataString());

    // An empty position field reads as -1.
    assertEquals(-1, BasicLTIDeepLinkingData.parseDataString("_12_1::_7_1::::TRUE::true::_5_1::n").getPosition());
    // Three fields are too few, and an empty string is refused as well.
    assertThrows(IllegalArgumentException.class, () -> BasicLTIDeepLinkingData.parseDataString("_12_1::_7_1::3"));
    assertThrows(IllegalArgumentException.class, () -> BasicLTIDeepLinkingData.parseDataString(""));
  }

  @Test
  void deepLinkingDataWithAnEmptyNonceReadsTheNoNonceMarker()
  {
    assertEquals("NoNonce", BasicLTIDeepLinkingData.parseDataString("_12_1::::3::true::false::_5_1::").getNonce());
  }
}
