/*
 * Mutable holder for the JvmInfo values. Each setter stores its argument unchanged and each getter
 * returns it, with no validation, copying or locking. Nothing is read from the JVM here, so fields
 * keep Java defaults (false, 0, null) until set. toString writes every field as a "Name: value"
 * line in a fixed order and expands the system properties into indented lines sorted by key.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.JvmInfo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Information on the running JVM. Filled by SystemInfoServiceImpl; toString gives one "name: value" line each.
 */
public class JvmInfoImpl implements JvmInfo
{
  private boolean _bootClassPathSupported;
  private String _bootClassPath;
  private String _classPath;
  /**
   * Held by reference, so later changes the caller makes to the list show through; toString prints
   * it in List form, e.g. [-Xmx2g, -Dfile.encoding=UTF-8].
   */
  private List<String> _inputArguments;
  private String _jreVersion;
  private String _libraryPath;
  private String _managementSpecVersion;
  private String _name;
  private String _specName;
  private String _specVendor;
  private String _specVersion;
  /**
   * Stored as given; no unit conversion happens here or in toString.
   */
  private long _startTime;
  /**
   * Held by reference; toString sorts a copy and leaves the order of this map untouched.
   */
  private Map<String, String> _systemProperties;
  private long _uptime;
  private String _vmName;
  private String _vmVendor;
  private String _vmVersion;

  @Override
  public boolean isBootClassPathSupported()
  {
    return _bootClassPathSupported;
  }

  public void setBootClassPathSupported(boolean value)
  {
    _bootClassPathSupported = value;
  }

  @Override
  public String getBootClassPath()
  {
    return _bootClassPath;
  }

  public void setBootClassPath(String value)
  {
    _bootClassPath = value;
  }

  @Override
  public String getClassPath()
  {
    return _classPath;
  }

  public void setClassPath(String value)
  {
    _classPath = value;
  }

  @Override
  public List<String> getInputArguments()
  {
    return _inputArguments;
  }

  public void setInputArguments(List<String> value)
  {
    _inputArguments = value;
  }

  @Override
  public String getJreVersion()
  {
    return _jreVersion;
  }

  public void setJreVersion(String value)
  {
    _jreVersion = value;
  }

  @Override
  public String getLibraryPath()
  {
    return _libraryPath;
  }

  public void setLibraryPath(String value)
  {
    _libraryPath = value;
  }

  @Override
  public String getManagementSpecVersion()
  {
    return _managementSpecVersion;
  }

  public void setManagementSpecVersion(String value)
  {
    _managementSpecVersion = value;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  public void setName(String value)
  {
    _name = value;
  }

  @Override
  public String getSpecName()
  {
    return _specName;
  }

  public void setSpecName(String value)
  {
    _specName = value;
  }

  @Override
  public String getSpecVendor()
  {
    return _specVendor;
  }

  public void setSpecVendor(String value)
  {
    _specVendor = value;
  }

  @Override
  public String getSpecVersion()
  {
    return _specVersion;
  }

  public void setSpecVersion(String value)
  {
    _specVersion = value;
  }

  @Override
  public long getStartTime()
  {
    return _startTime;
  }

  public void setStartTime(long value)
  {
    _startTime = value;
  }

  @Override
  public Map<String, String> getSystemProperties()
  {
    return _systemProperties;
  }

  public void setSystemProperties(Map<String, String> value)
  {
    _systemProperties = value;
  }

  @Override
  public long getUptime()
  {
    return _uptime;
  }

  public void setUptime(long value)
  {
    _uptime = value;
  }

  @Override
  public String getVmName()
  {
    return _vmName;
  }

  public void setVmName(String value)
  {
    _vmName = value;
  }

  @Override
  public String getVmVendor()
  {
    return _vmVendor;
  }

  public void setVmVendor(String value)
  {
    _vmVendor = value;
  }

  @Override
  public String getVmVersion()
  {
    return _vmVersion;
  }

  public void setVmVersion(String value)
  {
    _vmVersion = value;
  }

  @Override
  public String toString()
  {
    // Each line ends with the platform line separator, so the whole text also ends with one.
    StringBuilder sb = new StringBuilder();
    sb.append("BootClassPathSupported: ").append(_bootClassPathSupported).append(System.lineSeparator());
    sb.append("BootClassPath: ").append(_bootClassPath).append(System.lineSeparator());
    sb.append("ClassPath: ").append(_classPath).append(System.lineSeparator());
    // A null list prints as the word null, and the null String fields below do the same.
    sb.append("InputArguments: ").append(_inputArguments).append(System.lineSeparator());
    sb.append("JreVersion: ").append(_jreVersion).append(System.lineSeparator());
    sb.append("LibraryPath: ").append(_libraryPath).append(System.lineSeparator());
    sb.append("ManagementSpecVersion: ").append(_managementSpecVersion).append(System.lineSeparator());
    sb.append("Name: ").append(_name).append(System.lineSeparator());
    sb.append("SpecName: ").append(_specName).append(System.lineSeparator());
    sb.append("SpecVendor: ").append(_specVendor).append(System.lineSeparator());
    sb.append("SpecVersion: ").append(_specVersion).append(System.lineSeparator());
    // StartTime and Uptime are printed as raw numbers, without any date or duration formatting.
    sb.append("StartTime: ").append(_startTime).append(System.lineSeparator());
    // The header is always written, so a null or empty map leaves it with no lines beneath it
    // before Uptime.
    sb.append("SystemProperties:").append(System.lineSeparator());
    if (_systemProperties != null)
    {
      // The TreeMap copy sorts keys in natural String order, which keeps the output stable: keys b
      // and a come out as a=… and then b=…. A null key would make this copy throw.
      for (Map.Entry<String, String> e : new TreeMap<String, String>(_systemProperties).entrySet())
      {
        // Two spaces of indent tie each entry to the header, e.g. file.encoding=UTF-8 is written
        // as "  file.encoding=UTF-8".
        sb.append("  ").append(e.getKey()).append('=').append(e.getValue()).append(System.lineSeparator());
      }
    }
    sb.append("Uptime: ").append(_uptime).append(System.lineSeparator());
    sb.append("VmName: ").append(_vmName).append(System.lineSeparator());
    sb.append("VmVendor: ").append(_vmVendor).append(System.lineSeparator());
    sb.append("VmVersion: ").append(_vmVersion).append(System.lineSeparator());
    return sb.toString();
  }
}
