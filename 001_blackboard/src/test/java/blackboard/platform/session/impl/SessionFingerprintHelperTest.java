/*
 * Calls the private getFingerprintIp of SessionFingerprintHelper by reflection on hand-built
 * requests. It checks how the forwarded-address header and the peer address combine into the
 * address used for the fingerprint.
 */
package blackboard.platform.session.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address chain of a fingerprint under a localhost rule: a trailing 127.0.0.1 and the '+'
 * entries before it drop out; a chain that does not end with it stays whole.
 */
class SessionFingerprintHelperTest
{
  @Test
  void localhostRuleAppliesOnlyToALocalPeer(@TempDir File dir) throws Exception
  {
    PlatformTestSupport.start();
    File always = new File(dir, "always.txt");
    Files.write(always.toPath(), "+127.0.0.1\n".getBytes());
    SessionFingerprintHelper helper = new SessionFingerprintHelper(new File(dir, "none.txt"), always);
    Method ip = SessionFingerprintHelper.class.getDeclaredMethod("getFingerprintIp", HttpServletRequest.class);
    ip.setAccessible(true);

    assertEquals("203.0.113.5", ip.invoke(helper, request("203.0.113.5, 10.0.0.2", "127.0.0.1")));
    assertEquals("203.0.113.5,10.0.0.2", ip.invoke(helper, request("203.0.113.5", "10.0.0.2")));
  }

  private static HttpServletRequest request(String forwardedFor, String remoteAddr)
  {
    // Map.of rejects null values, so both addresses must be given. The proxy answers every call by
    // looking up its first argument as a String key, which serves header and attribute lookups
    // alike.
    Map<String, String> attributes = Map.of(SessionFingerprintHelper.X_FORWARDED_FOR_HEAD, forwardedFor,
                                            SessionFingerprintHelper.REMOTE_IP_ADDRESS, remoteAddr);
    return (HttpServletRequest) Proxy.newProxyInstance(SessionFingerprintHelperTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> attributes.get((String) args[0]));
  }
}
