/*
 * Mutable holder for the OsInfo values, filled through setters without checks; toString lists the
 * four fields as "Name: value" lines in a fixed order, each ending with the platform line
 * separator.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.OsInfo;


/**
 * Information on the operating system. Filled by SystemInfoServiceImpl; toString gives one "name: value" line each.
 */
public class OsInfoImpl implements OsInfo
{
  /**
   * Stays 0 until set; nothing here reads the processor count itself.
   */
  private int _availableProcessors;
  private String _osArch;
  private String _osName;
  private String _osVersion;

  @Override
  public int getAvailableProcessors()
  {
    return _availableProcessors;
  }

  public void setAvailableProcessors(int value)
  {
    _availableProcessors = value;
  }

  @Override
  public String getOsArch()
  {
    return _osArch;
  }

  public void setOsArch(String value)
  {
    _osArch = value;
  }

  @Override
  public String getOsName()
  {
    return _osName;
  }

  public void setOsName(String value)
  {
    _osName = value;
  }

  @Override
  public String getOsVersion()
  {
    return _osVersion;
  }

  public void setOsVersion(String value)
  {
    _osVersion = value;
  }

  @Override
  public String toString()
  {
    // A null string field prints as the word null, e.g. "OsVersion: null".
    StringBuilder sb = new StringBuilder();
    sb.append("AvailableProcessors: ").append(_availableProcessors).append(System.lineSeparator());
    sb.append("OsArch: ").append(_osArch).append(System.lineSeparator());
    sb.append("OsName: ").append(_osName).append(System.lineSeparator());
    sb.append("OsVersion: ").append(_osVersion).append(System.lineSeparator());
    return sb.toString();
  }
}
