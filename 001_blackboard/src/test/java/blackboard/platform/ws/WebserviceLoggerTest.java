/*
 * Creates two web services, one logging to its own file and one to the common web service log,
 * both at INFORMATION verbosity. It then logs through WebserviceLogger under a per-thread context
 * naming service, client, session and operation. The files are read back from the ws folder under
 * the logs directory and must hold the expected prefixed lines. A nanoTime stamp ties each line to
 * this run, so older content in the files cannot satisfy the checks.
 */
package blackboard.platform.ws;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A web service configured to log separately writes its messages, marked with client, session and
 * operation, to its own log at its own verbosity; a service logging in common writes to the common
 * web service log.
 */
public class WebserviceLoggerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static WsService service(String name, PerService.LogType type) throws Exception
  {
    WsServiceManager mgr = WsServiceManagerFactory.getInstance();
    // An existing service of the same name is deleted first, so createService starts from the
    // given config on a rerun.
    if (mgr.doesServiceExist(name))
    {
      mgr.deleteWebservice(name + ".aar", name);
    }
    PerService config = new PerService(name);
    config.setLogType(type);
    config.setLogLevel(LogService.Verbosity.INFORMATION);
    return mgr.createService(config);
  }

  private static String read(String name) throws Exception
  {
    File file = new File(new File(FileSystemServiceFactory.getInstance().getLogsDirectory(), WebserviceLogger.WS), name);
    // A missing file reads as an empty string, so the contains assertion fails and shows the text
    // instead of raising an I/O error.
    return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  @Test
  void logsToTheServiceLogOrTheCommonLog() throws Exception
  {
    service("h8pizSeparateWS", PerService.LogType.Separate);
    service("h8pizCommonWS", PerService.LogType.Common);
    WebserviceLogger.initializeLogging("h8pizSeparateWS");
    String stamp = Long.toString(System.nanoTime());
    try
    {
      WebserviceContext.setOnThread(new WebserviceContext("h8pizSeparateWS", "VENDOR1", "sess1", "login"));
      WebserviceLogger.getInstance().logInfo("separate " + stamp);
      // Debug is below the INFORMATION level set for the service, so this line must not reach its
      // log.
      WebserviceLogger.getInstance().logDebug("hidden " + stamp);
      WebserviceContext.setOnThread(new WebserviceContext("h8pizCommonWS", "VENDOR2", "sess2", "getCourse"));
      WebserviceLogger.getInstance().logError("common " + stamp);
    }
    finally
    {
      // Clearing the thread's context in finally keeps later code on this thread from logging
      // under the test's service.
      WebserviceContext.setOnThread(null);
    }

    String own = read("h8pizSeparateWS" + WebserviceLogger.LOG_EXT);
    assertTrue(own.contains("Info: WS[VENDOR1]{sess1}(login) separate " + stamp), own);
    assertFalse(own.contains("hidden " + stamp));
    String common = read(WebserviceLogger.COMMON_LOG_NAME);
    assertTrue(common.contains("Error:WS[VENDOR2]{sess2}(getCourse) common " + stamp), common);
    assertFalse(common.contains("separate " + stamp));
  }
}
