package blackboard.platform.monitor.system;

/**
 * Gives information on the JVM and the operating system.
 */
public interface SystemInfoService
{
  JvmInfo getJvmInfo();

  OsInfo getOsInfo();
}
