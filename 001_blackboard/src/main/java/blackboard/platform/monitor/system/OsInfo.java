package blackboard.platform.monitor.system;


/**
 * Information on the operating system.
 */
public interface OsInfo
{
  int getAvailableProcessors();

  String getOsArch();

  String getOsName();

  String getOsVersion();

}
