/*
 * Read-only view of facts about the running JVM: paths, input arguments, spec and VM identity,
 * start time, uptime and system properties, as captured by whoever fills the implementation.
 */
package blackboard.platform.monitor.system;

import java.util.List;
import java.util.Map;

/**
 * Information on the running JVM.
 */
public interface JvmInfo
{
  boolean isBootClassPathSupported();

  String getBootClassPath();

  String getClassPath();

  List<String> getInputArguments();

  String getJreVersion();

  String getLibraryPath();

  String getManagementSpecVersion();

  String getName();

  String getSpecName();

  String getSpecVendor();

  String getSpecVersion();

  long getStartTime();

  Map<String, String> getSystemProperties();

  long getUptime();

  String getVmName();

  String getVmVendor();

  String getVmVersion();

}
