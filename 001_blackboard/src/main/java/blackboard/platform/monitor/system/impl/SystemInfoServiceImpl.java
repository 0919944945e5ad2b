/*
 * Copies JVM and operating system details from the platform runtime and operating-system MXBeans
 * into new JvmInfoImpl and OsInfoImpl objects. Each getter does its reads inside
 * AccessController.doPrivileged, so the MXBean and system property lookups run with this class's
 * permissions rather than the caller's. Nothing is cached between calls.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.JvmInfo;
import blackboard.platform.monitor.system.OsInfo;
import blackboard.platform.monitor.system.SystemInfoService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Provides access to JVM information provided by {@link RuntimeMXBean}
 * and operating system information provided by {@link OperatingSystemMXBean}.
 */
public class SystemInfoServiceImpl implements SystemInfoService
{

  @Override
  public JvmInfo getJvmInfo()
  {
    // A fresh JvmInfoImpl is filled on every call, so values such as uptime reflect the moment of
    // the call.
    return AccessController.doPrivileged((PrivilegedAction<JvmInfo>) () -> {
        JvmInfoImpl jvo = new JvmInfoImpl();
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        // The support flag is recorded even when false; in that case the boot class path setter is
        // never called.
        jvo.setBootClassPathSupported(rmb.isBootClassPathSupported());
        if (rmb.isBootClassPathSupported()) // Java 9 and later throw here
          jvo.setBootClassPath(rmb.getBootClassPath());
        jvo.setClassPath(rmb.getClassPath());
        jvo.setInputArguments(rmb.getInputArguments());
        // The JRE version comes from the java.version system property, not from the MXBean.
        jvo.setJreVersion(System.getProperty("java.version"));
        jvo.setLibraryPath(rmb.getLibraryPath());
        jvo.setManagementSpecVersion(rmb.getManagementSpecVersion());
        jvo.setName(rmb.getName());
        jvo.setSpecName(rmb.getSpecName());
        jvo.setSpecVendor(rmb.getSpecVendor());
        jvo.setSpecVersion(rmb.getSpecVersion());
        jvo.setStartTime(rmb.getStartTime());
        jvo.setSystemProperties(rmb.getSystemProperties());
        jvo.setUptime(rmb.getUptime());
        jvo.setVmName(rmb.getVmName());
        jvo.setVmVendor(rmb.getVmVendor());
        jvo.setVmVersion(rmb.getVmVersion());
        return (jvo);
    });
  }

  @Override
  public OsInfo getOsInfo()
  {
    return AccessController.doPrivileged((PrivilegedAction<OsInfo>) () -> {
        // The bean is looked up on each call, and each call returns a new OsInfoImpl.
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        OsInfoImpl os = new OsInfoImpl();
        os.setAvailableProcessors(bean.getAvailableProcessors());
        os.setOsArch(bean.getArch());
        os.setOsName(bean.getName());
        os.setOsVersion(bean.getVersion());
        return (os);
    });
  }

}
