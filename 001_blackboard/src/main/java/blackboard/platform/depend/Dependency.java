package blackboard.platform.depend;

import java.util.Objects;

/**
 * A building block's dependency on another building block, named by vendor id and handle, with
 * the lowest version it needs (null for any version). Two dependencies on the same building block
 * and version are equal, so a manifest's set holds each once.
 */
public class Dependency
{
  private final String _vendorId;
  private final String _handle;
  private final String _minimumVersion;

  /**
   * @param vendorId vendor id of the building block depended on
   * @param handle handle of the building block depended on
   * @param minimumVersion lowest version needed, dot-separated numbers; null for any
   */
  public Dependency(String vendorId, String handle, String minimumVersion)
  {
    _vendorId = Objects.requireNonNull(vendorId, "vendorId");
    _handle = Objects.requireNonNull(handle, "handle");
    _minimumVersion = minimumVersion;
  }

  public String getVendorId()
  {
    return _vendorId;
  }

  public String getHandle()
  {
    return _handle;
  }

  public String getMinimumVersion()
  {
    return _minimumVersion;
  }

  /**
   * @param vendorId vendor id of an installed building block
   * @param handle handle of an installed building block
   * @param version version of the installed building block
   * @return true when the installed building block meets this dependency
   */
  public boolean isSatisfiedBy(String vendorId, String handle, String version)
  {
    // Vendor id and handle must match exactly, case included, before versions are looked at. A
    // null vendorId or handle never matches.
    if (!_vendorId.equals(vendorId) || !_handle.equals(handle))
    {
      return false;
    }
    // A null minimum accepts any version, even a null one. A null installed version against
    // minimum "1.0" compares as 0 < 1 and fails.
    return _minimumVersion == null || compareVersions(version, _minimumVersion) >= 0;
  }

  /**
   * Compares dot-separated versions number by number; a missing or non-numeric part counts as 0.
   *
   * @return negative, zero or positive as a is lower than, equal to or higher than b
   */
  static int compareVersions(String a, String b)
  {
    // A null version counts as having no parts, so it equals "0" or "0.0" here.
    String[] pa = (a == null) ? new String[0] : a.split("\\.");
    String[] pb = (b == null) ? new String[0] : b.split("\\.");
    // The shorter version is padded with zeros, so "1.2" equals "1.2.0". Parts compare as numbers,
    // so "1.10" is above "1.9".
    for (int i = 0; i < Math.max(pa.length, pb.length); i++)
    {
      int diff = Long.compare(part(pa, i), part(pb, i));
      if (diff != 0)
      {
        return diff;
      }
    }
    return 0;
  }

  private static long part(String[] parts, int i)
  {
    if (i >= parts.length)
    {
      return 0;
    }
    // Keeps only the leading digits of a part. "3-SNAPSHOT" gives 3, and "rc1" gives 0. A digit
    // run too long for a long throws NumberFormatException.
    String digits = parts[i].replaceAll("[^0-9].*$", "");
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof Dependency))
    {
      return false;
    }
    Dependency other = (Dependency) o;
    // The minimum version is compared as text here, so ">= 1.0" and ">= 1.0.0" are different
    // dependencies even though compareVersions finds them equal.
    return _vendorId.equals(other._vendorId) && _handle.equals(other._handle)
        && Objects.equals(_minimumVersion, other._minimumVersion);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_vendorId, _handle, _minimumVersion);
  }

  @Override
  public String toString()
  {
    return _vendorId + "-" + _handle + (_minimumVersion == null ? "" : " >= " + _minimumVersion);
  }
}
