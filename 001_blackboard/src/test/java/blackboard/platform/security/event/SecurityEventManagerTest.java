package blackboard.platform.security.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.security.event.log.SecurityEventLogManager;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Security events of the codes that the security log registers end up in its file, bb-security-log.txt.
 */
class SecurityEventManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void firedEventIsWrittenToTheSecurityLog() throws Exception
  {
    // The nanoTime suffix makes the message unique, so a line left in the log by an earlier run
    // cannot satisfy the check.
    String message = "invalid nonce " + System.nanoTime();
    SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidXSSNonce, message, "POST /webapps/x");

    // the security log names its file relative to the home folder (logs/bb-security-log.txt)
    File log = ConfigurationServiceFactory.getInstance().resolveFile(SecurityEventLogManager.getLogName());
    boolean found = false;
    // The line may be written after fireEvent returns, so the file is polled up to 50 times, 100
    // ms apart (about 5 s), before the test fails.
    for (int i = 0; i < 50 && !found; i++)
    {
      // isFile comes first because the file may not exist yet, and readAllBytes would then throw.
      found = log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(message);
      if (!found)
      {
        Thread.sleep(100);
      }
    }
    assertTrue(found, "no line with the message in " + log);
  }
}
