/*
 * Drives the static BbServiceManager through init and shutdown, using a service configuration
 * written into a fresh temporary home folder. writeHome puts bb-config.properties and
 * service-config.properties under home/config and returns the service file's path. The tests check
 * that services start in the listed order and stop in reverse, and that the first service must be
 * the configuration service. They also check that a failed start leaves the manager STOPPED. The
 * First and Second services append to the shared EVENTS list, which the ordering test reads.
 */
package blackboard.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the configuration and log services from a service configuration in a temporary home folder.
 */
class BbServiceManagerTest
{
  /**
   * JUnit gives each test its own empty folder, so the logs and config of one test never reach
   * another.
   */
  @TempDir
  Path home;

  /**
   * The manager's state is static. Shutting down before and after each test makes every test start
   * from STOPPED even after an earlier failure.
   */
  @BeforeEach
  @AfterEach
  void stop()
  {
    BbServiceManager.shutdown();
  }

  /**
   * The home folder is the parent of config, so getBlackboardDir is expected to resolve to `home`.
   */
  private String writeHome(String serviceConfig) throws Exception
  {
    Path config = Files.createDirectories(home.resolve("config"));
    Files.write(config.resolve("bb-config.properties"), "bbconfig.sample=from-bb-config\n".getBytes(StandardCharsets.UTF_8));
    Path file = config.resolve("service-config.properties");
    Files.write(file, serviceConfig.getBytes(StandardCharsets.UTF_8));
    return file.toString();
  }

  /**
   * Config starts first, then log. Log verbosity is warning, and `logs=session` asks for a named
   * log called session.
   */
  private static final String CONFIG_AND_LOG = "blackboard.service.order=config,log\n"
      + "blackboard.service.config.class=blackboard.platform.config.impl.ConfigurationServiceImpl\n"
      + "blackboard.service.log.class=blackboard.platform.log.impl.LogServiceImpl\n"
      + "blackboard.service.log.param.verbosity=warning\n"
      + "blackboard.service.log.param.logs=session\n";

  @Test
  void startsLogsAndStops() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("remote.access.domain", "example.org");
    // The extra properties given to init show up through getBbProperty, alongside the values from
    // both property files.
    BbServiceManager.init(writeHome(CONFIG_AND_LOG), props, true);

    assertEquals(BbServiceManager.State.RUNNING, BbServiceManager.getState());
    assertTrue(BbServiceManager.isServiceInitialized(LogService.class.getName()));
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    assertEquals(home.toFile().getCanonicalFile(), config.getBlackboardDir().getCanonicalFile());
    assertEquals("from-bb-config", config.getBbProperty("bbconfig.sample"));
    assertEquals("example.org", config.getBbProperty("remote.access.domain"));
    assertEquals("warning", config.getBbProperty("blackboard.service.log.param.verbosity"));

    LogServiceFactory.getInstance().logError("an error", new IllegalStateException("cause"));
    // Debug is below the warning verbosity, so this line must not reach the file.
    LogServiceFactory.getInstance().logDebug("a debug line");
    LogServiceFactory.getInstance().getConfiguredLog("session").logWarning("a session warning");

    String log = new String(Files.readAllBytes(home.resolve("logs/bb-services-log.txt")), StandardCharsets.UTF_8);
    assertTrue(log.contains("error - an error"));
    assertTrue(log.contains("IllegalStateException: cause"));
    assertFalse(log.contains("a debug line"));
    // The named session log gets its own file under logs.
    assertTrue(new File(home.toFile(), "logs/session-log.txt").isFile());

    BbServiceManager.shutdown();
    assertEquals(BbServiceManager.State.STOPPED, BbServiceManager.getState());
    // Once stopped, asking for a service fails instead of returning a stopped instance.
    assertThrows(RuntimeBbServiceException.class, LogServiceFactory::getInstance);
  }

  @Test
  void failedStartLeavesNothingRunning() throws Exception
  {
    // The third service names a class that does not exist. Init must throw, and the log service
    // started before it must not stay initialized.
    String bad = CONFIG_AND_LOG.replace("config,log", "config,log,missing")
                 + "blackboard.service.missing.class=blackboard.platform.NoSuchService\n";
    assertThrows(InitializationException.class, () -> BbServiceManager.init(writeHome(bad), null, true));
    assertEquals(BbServiceManager.State.STOPPED, BbServiceManager.getState());
    assertFalse(BbServiceManager.isServiceInitialized(LogService.class.getName()));
  }

  @Test
  void firstServiceMustBeConfiguration() throws Exception
  {
    // An order that starts with log and not config is rejected at init.
    String bad = "blackboard.service.order=log\n"
                 + "blackboard.service.log.class=blackboard.platform.log.impl.LogServiceImpl\n";
    assertThrows(InitializationException.class, () -> BbServiceManager.init(writeHome(bad), null, true));
  }
  /** Records the calls that the service manager makes, in order. */
  static final List<String> EVENTS = new ArrayList<String>();

  /**
   * Records init and stop under its runtime simple name, so a Second instance records "Second".
   * getServiceInterface returns the runtime class, so each instance is registered under its own
   * class.
   */
  public static class First implements CorePlatformService
  {
    @Override
    public void serviceInit(ConfigurationService config)
    {
      EVENTS.add("init " + getClass().getSimpleName());
    }

    @Override
    public void serviceShutdown()
    {
      EVENTS.add("stop " + getClass().getSimpleName());
    }

    @Override
    public Class<?> getServiceInterface()
    {
      return getClass();
    }
  }

  public static class Second extends First
  {
  }

  @Test
  void startsInListedOrderAndStopsInReverse() throws Exception
  {
    EVENTS.clear();
    // Second is listed before First, so init runs Second then First, and shutdown runs First then
    // Second.
    String order = CONFIG_AND_LOG.replace("config,log", "config,log,second,first")
                   + "blackboard.service.first.class=" + First.class.getName() + "\n"
                   + "blackboard.service.second.class=" + Second.class.getName() + "\n";
    BbServiceManager.init(writeHome(order), null, true);
    assertEquals(List.of("init Second", "init First"), EVENTS);
    assertTrue(BbServiceManager.safeLookupService(First.class) instanceof First);
    // Runnable names no registered service, so the lookup throws.
    assertThrows(RuntimeBbServiceException.class, () -> BbServiceManager.safeLookupService(Runnable.class));

    BbServiceManager.shutdown();
    assertEquals(List.of("init Second", "init First", "stop First", "stop Second"), EVENTS);
  }
}
