package blackboard.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Hashes and MACs of SecurityUtil: MD5 in hexadecimal, MACs over the values in key order plus the
 * secret.
 */
class SecurityUtilHashTest
{
  @Test
  void hashesAndMacs() throws Exception
  {
    // The MD5 digest comes back in upper-case hexadecimal.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", SecurityUtil.getHashValue("abc", "UTF-8"));
    // Without a charset the text is encoded as UTF-16LE.
    assertEquals(SecurityUtil.getHashValue("abc", "UTF-16LE"), SecurityUtil.getHashValue("abc"));
    assertNull(SecurityUtil.getHashValue(null));
    // calculateHash without an algorithm gives the same MD5 digest; case is evened out before
    // comparing.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtil.calculateHash("abc").toLowerCase());
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                 SecurityUtil.calculateHash("abc", "SHA-1").toLowerCase());

    // values joined in the order of their keys (ignoring case), then the secret
    Map<String, String> data = new LinkedHashMap<>();
    data.put("course_id", "C1");
    data.put("Action", "launch");
    data.put("user_id", "u9");
    // Sorted by key ignoring case: Action, course_id, user_id. That gives "launch" + "C1" + "u9" +
    // "secret".
    assertEquals(SecurityUtil.calculateHash("launchC1u9secret"), SecurityUtil.calculateMac(data, "secret"));

    // the insecure MAC hashes the sum of the characters: A + b + c = 262
    assertEquals(262, SecurityUtil.calculateAsciiValue("Abc"));
    // The sum is written in decimal and the secret is appended before hashing.
    assertEquals(SecurityUtil.calculateHash("262secret"), SecurityUtil.calculateInsecureMac("Abc", "secret"));
  }
}
