/*
 * Checks UTF-8 URL encoding. By default a space becomes +, a slash becomes %2F and ü becomes two
 * bytes. The options give %20 instead and keep slashes, and decode reverses encode.
 */
package blackboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class URLUTF8EncoderTest
{
  @Test
  void encodesAsUtf8()
  {
    assertEquals("a+b%2F%C3%BC", URLUTF8Encoder.encode("a b/ü"));
    assertEquals("a%20b/%C3%BC", URLUTF8Encoder.encode("a b/ü", URLUTF8Encoder.Option.ALTERNATE_SPACE,
                                                       URLUTF8Encoder.Option.SKIP_SLASH));
  }

  @Test
  void decodeReversesEncode()
  {
    String text = "x=1&y=ü ?";
    assertEquals(text, URLUTF8Encoder.decode(URLUTF8Encoder.encode(text)));
  }
}
