/*
 * Checks that a nonce made by NonceUtil.create for one form name passes NonceUtil.validate exactly
 * once, on a POST that carries it as a parameter. The request is a dynamic proxy over two maps.
 * Attributes set during create and parameters added by the test are seen by every later proxy
 * built on the same maps. The session is bound to the POST proxy before create runs.
 */
package blackboard.platform.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.PlatformTestSupport;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CSRF nonces: created in the request's session, valid once, for POST requests only.
 */
class NonceUtilTest
{
  /**
   * The platform services used below are started once, before any test of the class.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** A request of the given method with attributes and parameters in maps. */
  private static HttpServletRequest request(String method, Map<String, Object> attributes, Map<String, String> params)
  {
    // Any method not named in the switch returns null, so code under test sees every other request
    // property as absent.
    return (HttpServletRequest) Proxy.newProxyInstance(NonceUtilTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
          switch (m.getName())
          {
            case "getMethod": return method;
            case "getContextPath": return "/webapps/kcore";
            case "getAttribute": return attributes.get((String) args[0]);
            // setAttribute writes to the shared map, so a value stored through one proxy is read
            // back through another built on the same map, as the GET request below does.
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            case "removeAttribute": attributes.remove((String) args[0]); return null;
            case "getParameter": return params.get((String) args[0]);
            default: return null;
          }
        });
  }

  @Test
  void createAndValidateOnce()
  {
    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    Map<String, Object> attributes = new HashMap<>();
    Map<String, String> params = new HashMap<>();
    HttpServletRequest post = request("POST", attributes, params);
    BbSessionManagerServiceExFactory.getInstance().setSession(post, session);

    String nonce = NonceUtil.create(post, "kcore.form");
    // The nonce goes into the parameters map only after create, so every request built on params
    // carries it from here on.
    params.put(NonceUtil.NONCE_KEY, nonce);

    // Order matters: the GET and the wrong form name are tried before the one valid POST, because
    // the last assertion shows that a successful validate uses the nonce up.
    assertFalse(NonceUtil.validate(request("GET", attributes, params), "kcore.form"));
    assertFalse(NonceUtil.validate(post, "other.form"));
    assertTrue(NonceUtil.validate(post, "kcore.form"));
    assertFalse(NonceUtil.validate(post, "kcore.form"));
  }
}
