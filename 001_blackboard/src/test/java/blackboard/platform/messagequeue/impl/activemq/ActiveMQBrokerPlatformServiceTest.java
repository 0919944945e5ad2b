package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The services after the broker's, and the JMS cache replication of the first cache build, connect
 * to the broker as soon as its service has started.
 */
class ActiveMQBrokerPlatformServiceTest
{
  @Test
  void theBrokerListensWhenItsServiceHasStarted() throws Exception
  {
    PlatformTestSupport.start();
    // The broker address is the transportConnector attribute of the home folder's messagequeue
    // config, read relative to the working directory.
    Matcher m = Pattern.compile("transportConnector=\"([^\"]+)\"").matcher(new String(
        Files.readAllBytes(Paths.get("../bbhome/config/messagequeue-config.xml")), StandardCharsets.UTF_8));
    // With no match, group(1) throws IllegalStateException and the test fails there.
    m.find();
    URI transport = new URI(m.group(1));

    ActiveMQBrokerPlatformService service = BbServiceManager.safeLookupService(ActiveMQBrokerPlatformService.class);
    // Stopped and started again so the check covers this start, not the broker that platform
    // start-up left running.
    service.serviceShutdown();
    service.serviceInit(ConfigurationServiceFactory.getInstance());
    new Socket(transport.getHost(), transport.getPort()).close(); // refused if it were not listening yet
  }
}
