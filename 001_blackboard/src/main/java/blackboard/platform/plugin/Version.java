package blackboard.platform.plugin;

import java.io.Serializable;
import java.util.Objects;

/**
 * A version number in the form major.minor.patch[.build][-preRelease][+buildMetadata]. Versions
 * compare part by part as numbers; a version with a pre-release tag is lower than the same version
 * without one, and build metadata does not take part in the comparison.
 */
public class Version implements Comparable<Version>, Serializable
{
  private static final long serialVersionUID = 1L;

  private final int _major;
  private final int _minor;
  private final int _patch;
  private final int _build;
  private final String _preRelease;
  private final String _buildMetadata;

  public Version(int major, int minor)
  {
    this(major, minor, 0, 0, null, null);
  }

  public Version(int major, int minor, int patch)
  {
    this(major, minor, patch, 0, null, null);
  }

  public Version(int major, int minor, int patch, int build)
  {
    this(major, minor, patch, build, null, null);
  }

  public Version(int major, int minor, int patch, String preRelease, String buildMetadata)
  {
    this(major, minor, patch, 0, preRelease, buildMetadata);
  }

  private Version(int major, int minor, int patch, int build, String preRelease, String buildMetadata)
  {
    _major = major;
    _minor = minor;
    _patch = patch;
    _build = build;
    // Empty strings are stored as null, so "1.0-" and "1.0" compare, print and hash the same.
    _preRelease = preRelease == null || preRelease.isEmpty() ? null : preRelease;
    _buildMetadata = buildMetadata == null || buildMetadata.isEmpty() ? null : buildMetadata;
  }

  /**
   * Parses "major[.minor[.patch[.build]]][-preRelease][+buildMetadata]"; missing numeric parts are 0.
   *
   * @throws VersionException if the string is empty or a numeric part is not a non-negative number
   */
  public Version(String version) throws VersionException
  {
    if (version == null || version.trim().isEmpty())
    {
      throw new VersionException("Empty version");
    }
    // Build metadata is split off first, so a dash inside it stays metadata: "1.0+b-2" has no
    // pre-release.
    String rest = version.trim();
    String meta = null;
    int plus = rest.indexOf('+');
    if (plus >= 0)
    {
      meta = rest.substring(plus + 1);
      rest = rest.substring(0, plus);
    }
    String pre = null;
    // The first dash starts the pre-release, so "1.0-rc-1" gives the pre-release "rc-1".
    int dash = rest.indexOf('-');
    if (dash >= 0)
    {
      pre = rest.substring(dash + 1);
      rest = rest.substring(0, dash);
    }
    // Example: "3300.4-rc.1+b12" gives major 3300, minor 4, patch 0, build 0, pre-release "rc.1"
    // and metadata "b12". An empty part, as in "1..2", fails to parse.
    String[] parts = rest.split("\\.");
    if (parts.length > 4)
    {
      throw new VersionException("Too many version parts: " + version);
    }
    // Parts that are not given stay 0.
    int[] numbers = new int[4];
    for (int i = 0; i < parts.length; i++)
    {
      try
      {
        numbers[i] = Integer.parseInt(parts[i]);
      }
      catch (NumberFormatException e)
      {
        throw new VersionException("Invalid version: " + version, e);
      }
      if (numbers[i] < 0)
      {
        throw new VersionException("Invalid version: " + version);
      }
    }
    _major = numbers[0];
    _minor = numbers[1];
    _patch = numbers[2];
    _build = numbers[3];
    _preRelease = pre == null || pre.isEmpty() ? null : pre;
    _buildMetadata = meta == null || meta.isEmpty() ? null : meta;
  }

  /**
   * The lowest version that a possibly partial version string stands for: missing parts are 0.
   *
   * @throws VersionException if the string cannot be parsed
   */
  public static Version getSemanticMin(String version) throws VersionException
  {
    return new Version(version);
  }

  public int getMajor()
  {
    return _major;
  }

  public int getMinor()
  {
    return _minor;
  }

  public int getPatch()
  {
    return _patch;
  }

  public int getBuild()
  {
    return _build;
  }

  /**
   * @return the pre-release tag, or null
   */
  public String getPreRelease()
  {
    return _preRelease;
  }

  /**
   * @return the build metadata, or null
   */
  public String getBuildMetadata()
  {
    return _buildMetadata;
  }

  /**
   * @return the full version string, e.g. "3300.4.0-rc.1+b12"
   */
  public String getCompleteVersion()
  {
    StringBuilder sb = new StringBuilder().append(_major).append('.').append(_minor).append('.').append(_patch);
    if (_build != 0)
    {
      sb.append('.').append(_build);
    }
    if (_preRelease != null)
    {
      sb.append('-').append(_preRelease);
    }
    if (_buildMetadata != null)
    {
      sb.append('+').append(_buildMetadata);
    }
    return sb.toString();
  }

  @Override
  public int compareTo(Version other)
  {
    int c = Integer.compare(_major, other._major);
    if (c == 0)
    {
      c = Integer.compare(_minor, other._minor);
    }
    if (c == 0)
    {
      c = Integer.compare(_patch, other._patch);
    }
    if (c == 0)
    {
      c = Integer.compare(_build, other._build);
    }
    // A version without a pre-release is higher, so 1.0.0-rc.1 is lower than 1.0.0. Build metadata
    // is never compared.
    if (c == 0)
    {
      if (_preRelease == null)
      {
        c = other._preRelease == null ? 0 : 1;
      }
      else
      {
        c = other._preRelease == null ? -1 : comparePreRelease(_preRelease, other._preRelease);
      }
    }
    return c;
  }

  /**
   * Dot-separated identifiers compare numerically when both are numbers, else as text; a shorter
   * tag that is a prefix of a longer one is lower.
   */
  private static int comparePreRelease(String a, String b)
  {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    // Examples: "rc.2" is lower than "rc.10" because the numbers compare as numbers. "rc.1" is
    // lower than "rc.beta" because numbers come before text. "rc" is lower than "rc.1" by length.
    for (int i = 0; i < Math.min(pa.length, pb.length); i++)
    {
      boolean na = pa[i].matches("\\d+");
      boolean nb = pb[i].matches("\\d+");
      int c;
      if (na && nb)
      {
        c = Long.compare(Long.parseLong(pa[i]), Long.parseLong(pb[i]));
      }
      else if (na || nb)
      {
        c = na ? -1 : 1;
      }
      else
      {
        c = pa[i].compareTo(pb[i]);
      }
      if (c != 0)
      {
        return c;
      }
    }
    return Integer.compare(pa.length, pb.length);
  }

  public boolean greaterThan(Version other)
  {
    return compareTo(other) > 0;
  }

  public boolean greaterOrEqualTo(Version other)
  {
    return compareTo(other) >= 0;
  }

  public boolean lessThan(Version other)
  {
    return compareTo(other) < 0;
  }

  /**
   * @return 1 if this version is higher than the other, -1 if lower, 0 if they are equal
   */
  public int compare(Version other)
  {
    return Integer.signum(compareTo(other));
  }

  /**
   * Same as {@link #Version(String)}.
   */
  public static Version parse(String version) throws VersionException
  {
    return new Version(version);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality follows compareTo, so versions that differ only in build metadata are equal.
    return obj instanceof Version && compareTo((Version) obj) == 0;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_major, _minor, _patch, _build, _preRelease);
  }

  @Override
  public String toString()
  {
    return getCompleteVersion();
  }
}
