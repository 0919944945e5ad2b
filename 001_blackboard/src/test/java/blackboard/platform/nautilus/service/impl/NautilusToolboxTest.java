/*
 * Starts the platform once, then checks two NautilusToolbox calls together. One loads the
 * notification properties. The other turns every property under a given prefix into JSON text.
 */
package blackboard.platform.nautilus.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notification properties come from the home folder's nautilus-config.properties (with the
 * site's additions), and a group of them turns into the JSON object the notification views read.
 */
class NautilusToolboxTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void propertiesAndTheirJsonView() throws Exception
  {
    Properties props = NautilusToolbox.getNautilusProperties();
    assertEquals("blackboard.platform.email.EMailDistributorImpl", props.getProperty("nautilus.distributor.EM"));

    // With the flag true, each value becomes a JSON array of strings, as in "EM::subject":
    // ["notification.DUE.subject"], and the key is the part of the name after the prefix.
    String lists = NautilusToolbox.enhasherizeProperties("nautilus.distribution.GB.DUE", true);
    assertTrue(lists.startsWith("{") && lists.endsWith("}"), lists);
    assertTrue(lists.contains("\"EM::subject\": [\"notification.DUE.subject\"]"), lists);
    assertTrue(lists.contains("\"TM::body\": [\"notification.DUE.sms\"]"), lists);

    // With the flag false, the value stays a single JSON string, template markers and all.
    String values = NautilusToolbox.enhasherizeProperties("nautilus.emailDigest.GB", false);
    assertTrue(values.contains("\"DUE\": \"Due @X@nautilus.due_date@X@: @X@nautilus.title@X@\""), values);
    // A prefix that matches no property gives the empty object rather than null or an error.
    assertEquals("{}", NautilusToolbox.enhasherizeProperties("nautilus.h11piz.none", true));
  }
}
