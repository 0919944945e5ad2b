/*
 * Checks UrlUtil.isLocal for absolute URLs on one host that differ only in scheme and port, once
 * the platform has been started for the whole class in start().
 */
package blackboard.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Absolute URLs are local on the ports of bb-config (those of the shipped Tomcat).
 */
class UrlUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void absoluteUrlIsLocalOnTheConfiguredPorts()
  {
    assertTrue(UrlUtil.isLocal("learn.example.org", "http://learn.example.org:8080/webapps/x"));
    assertTrue(UrlUtil.isLocal("learn.example.org", "https://learn.example.org:8443/webapps/x"));
    // Same host as above, but 9999 is not one of the local ports, so the URL is not local.
    assertFalse(UrlUtil.isLocal("learn.example.org", "http://learn.example.org:9999/webapps/x"));
  }
}
