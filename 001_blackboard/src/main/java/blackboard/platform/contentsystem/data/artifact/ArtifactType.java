package blackboard.platform.contentsystem.data.artifact;

/**
 * The kind of an artifact (a piece of a user's work kept in the content system for reuse and
 * portfolios).
 */
public enum ArtifactType
{
  /** Not classified; what a text saved as artifact gets unless the user chooses. */
  OTHER,
  /** Work submitted for an assignment. */
  ASSIGNMENT,
  /** A reflection or journal entry. */
  REFLECTION,
  /** A discussion post. */
  DISCUSSION;

  /**
   * @return the kind an artifact gets by default
   */
  public static ArtifactType getDefaultType()
  {
    // ArtifactFile and fromString both fall back to this kind.
    return OTHER;
  }

  /**
   * @return the name of the default kind (as stored with artifacts)
   */
  public static String getDefaultTypeAsString()
  {
    return getDefaultType().name();
  }

  /**
   * @return the kind with this name, or the default kind when the name is unknown
   */
  public static ArtifactType fromString(String type)
  {
    for (ArtifactType t : values())
    {
      // Case-insensitive; a null or unknown name gives the default kind rather than an error.
      if (t.name().equalsIgnoreCase(type))
      {
        return t;
      }
    }
    return getDefaultType();
  }
}
