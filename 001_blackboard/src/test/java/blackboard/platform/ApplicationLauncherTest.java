/*
 * Starts ApplicationLauncher in a child JVM through launch and checks its exit code and combined
 * output. The child uses this JVM's java binary and class path. ContextProbe is an Application
 * that the launcher runs with -A. It prints the virtual host, the user and the
 * VIHostUpgradeListener's last processed version from the context the launcher set up. The tests
 * cover missing flags, the default context, the due upgrade listener and the example PrintUser
 * application.
 */
package blackboard.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.InitializationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.upgrade.UpgradeHandler;
import blackboard.platform.vxi.VIHostUpgradeListener;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the launcher in its own JVM (it ends with System.exit) with the shipped home folder, against
 * the database that setup-hosts.sh prepares.
 */
class ApplicationLauncherTest
{
  /**
   * Relative to the test's working directory, so the tests must run from a folder that sits next
   * to bbhome.
   */
  private static final String SERVICE_CONFIG = new File("../bbhome/config/service-config.properties").getPath();

  /** Prints what the launcher put in the context: the virtual host and the user. */
  public static class ContextProbe implements Application
  {
    /**
     * Nothing needs setting up; all the work happens in execute.
     */
    @Override
    public void init(ConfigurationService config, String[] args) throws InitializationException
    {
    }

    @Override
    public ResultCode execute()
    {
      try
      {
        Context context = ContextManagerFactory.getInstance().getContext();
        // The tests search the launcher's output for this single line.
        System.out.println("host=" + context.getVirtualHost().getHostname() + " user=" + context.getUser().getUserName()
                           + " upgraded=" + UpgradeHandler.getLastProcessedVersion(new VIHostUpgradeListener().getFullRegistryKey()));
        return ResultCode.SUCCESS;
      }
      catch (Exception e)
      {
        // Any failure to read the context gives a failure result that carries the exception. The
        // launcher can then report it and exit non-zero.
        ResultCode result = new ResultCode(ResultCode.FAILURE_STATUS, "No context.");
        result.setError(e);
        return result;
      }
    }

    @Override
    public void abort()
    {
    }
  }

  /**
   * Returns the exit code as a string at index 0 and all output at index 1. The arguments are
   * passed after the launcher's class name.
   */
  private static String[] launch(String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                               "-cp", System.getProperty("java.class.path"),
                                                               ApplicationLauncher.class.getName()));
    command.addAll(Arrays.asList(args));
    // Stderr is merged into stdout, so usage and error text land in the same captured output.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to the end before waiting. A child that filled an unread pipe would
    // otherwise block and never exit.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The test fails if the child has not ended within two minutes.
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    return new String[] { String.valueOf(process.exitValue()), output };
  }

  @Test
  void missingServiceConfigOrApplicationPrintsUsage() throws Exception
  {
    String[] result = launch("-A", ContextProbe.class.getName());
    // With -S missing, the launcher exits with 1. The usage line shows null for the missing flag
    // and echoes the given -A.
    assertEquals("1", result[0]);
    assertTrue(result[1].contains("Flags {-S:Service Configuration File,-A:Application class} required."), result[1]);
    assertTrue(result[1].contains("Provided -S null -A " + ContextProbe.class.getName()), result[1]);

    // With -A missing, the exit code is also 1.
    assertEquals("1", launch("-S", SERVICE_CONFIG)[0]);
  }

  @Test
  void contextIsSetForTheDefaultHostAsAdministrator() throws Exception
  {
    String[] result = launch("-S", SERVICE_CONFIG, "-A", ContextProbe.class.getName());
    // With no host or user given, the context is localhost and administrator.
    assertTrue(result[1].contains("host=localhost user=administrator"), result[1]);
    assertEquals("0", result[0]);
  }

  @Test
  void startRunsTheDueUpgradeListeners() throws Exception
  {
    // readyForRequests of the lifecycle handlers: the upgrade handler runs the listener not yet run
    PlatformTestSupport.start();
    // Overwrites the listener's stored version, so that the launch below has to run the listener
    // and record the current build number.
    SystemRegistryUtil.setString(new VIHostUpgradeListener().getFullRegistryKey(), "");
    String[] result = launch("-S", SERVICE_CONFIG, "-A", ContextProbe.class.getName());
    assertTrue(result[1].contains("upgraded=" + LicenseUtil.getBuildNumber()), result[1]);
  }

  @Test
  void exampleApplicationPrintsTheUserOrFails() throws Exception
  {
    // PrintUser takes the user name as its next argument. For a known user it prints name, full
    // name and e-mail and exits with 0.
    String[] found = launch("-S", SERVICE_CONFIG, "-A", "blackboard.apps.example.PrintUser", "administrator");
    assertTrue(found[1].contains("administrator: System Administrator <administrator@localhost>"), found[1]);
    assertEquals("0", found[0]);

    // For an unknown user it prints a message and exits with 1.
    String[] missing = launch("-S", SERVICE_CONFIG, "-A", "blackboard.apps.example.PrintUser", "nobody");
    assertTrue(missing[1].contains("No user named nobody."), missing[1]);
    assertEquals("1", missing[0]);
  }
}
