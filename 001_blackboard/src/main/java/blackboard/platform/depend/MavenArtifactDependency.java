/*
 * Immutable value holding a library's Maven coordinates. All three parts are required, and
 * equality, hashing and the text form all use the same three fields. parse turns
 * "group:artifact:version" text into an instance, and getCoordinates and toString give back that
 * form.
 */
package blackboard.platform.depend;

import java.util.Objects;

/**
 * A building block's dependency on a library, named by its Maven coordinates
 * (groupId:artifactId:version). Equal coordinates are equal dependencies.
 */
public class MavenArtifactDependency
{
  private final String _groupId;
  private final String _artifactId;
  private final String _version;

  public MavenArtifactDependency(String groupId, String artifactId, String version)
  {
    // requireNonNull throws NullPointerException naming the missing field, so a null part is
    // caught even when parse is bypassed.
    _groupId = Objects.requireNonNull(groupId, "groupId");
    _artifactId = Objects.requireNonNull(artifactId, "artifactId");
    _version = Objects.requireNonNull(version, "version");
  }

  /**
   * @param coordinates "groupId:artifactId:version"
   * @return the dependency
   * @throws IllegalArgumentException when the text is not three non-empty parts separated by ':'
   */
  public static MavenArtifactDependency parse(String coordinates)
  {
    // Only the whole string is trimmed: " a:b:1.0 " parses, but "a: b:1.0" keeps the space in the
    // artifactId. A null input becomes an empty array and fails the length check.
    String[] parts = (coordinates == null) ? new String[0] : coordinates.trim().split(":");
    // "a::1.0" splits into three parts with an empty middle and is rejected. "a:b:" splits into
    // two parts, because split drops trailing empty strings. "a:b:c:d" gives four parts and is
    // also rejected.
    if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
    {
      throw new IllegalArgumentException("Not groupId:artifactId:version: " + coordinates);
    }
    return new MavenArtifactDependency(parts[0], parts[1], parts[2]);
  }

  public String getGroupId()
  {
    return _groupId;
  }

  public String getArtifactId()
  {
    return _artifactId;
  }

  public String getVersion()
  {
    return _version;
  }

  /**
   * @return "groupId:artifactId:version"
   */
  public String getCoordinates()
  {
    return _groupId + ":" + _artifactId + ":" + _version;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof MavenArtifactDependency))
    {
      return false;
    }
    MavenArtifactDependency other = (MavenArtifactDependency) o;
    // String comparison is case-sensitive, so "org.Foo:x:1" and "org.foo:x:1" are different
    // dependencies.
    return _groupId.equals(other._groupId) && _artifactId.equals(other._artifactId) && _version.equals(other._version);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_groupId, _artifactId, _version);
  }

  @Override
  public String toString()
  {
    return getCoordinates();
  }
}
