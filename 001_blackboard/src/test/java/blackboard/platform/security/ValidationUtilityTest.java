/*
 * Feeds one valid and one invalid value to most ValidationUtility checks. It also passes a rule
 * name that is not defined, which must fail validation rather than throw.
 */
package blackboard.platform.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Input validation through the ESAPI-style handler; a rejected input is reported as a security
 * event.
 */
class ValidationUtilityTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void acceptsAndRejects()
  {
    assertTrue(ValidationUtility.isValidPkId("_12_1"));
    assertFalse(ValidationUtility.isValidPkId("12; DROP TABLE users"));
    assertTrue(ValidationUtility.isValidEmail("kim.core@example.org"));
    assertFalse(ValidationUtility.isValidEmail("kim.core"));
    assertTrue(ValidationUtility.isValidLocalURL("learn.example.org", "/webapps/portal/frameset.jsp"));
    // A full URL to another host fails the local-URL check for the given host name.
    assertFalse(ValidationUtility.isValidLocalURL("learn.example.org", "https://evil.example.com/x"));
    // A path that climbs upward with ../ is not a valid file name.
    assertFalse(ValidationUtility.isValidFilename("../../etc/passwd"));
    assertFalse(ValidationUtility.isValidInput("abc", "NoSuchRule"));
  }
}
