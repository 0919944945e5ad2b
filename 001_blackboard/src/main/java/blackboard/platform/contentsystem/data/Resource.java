package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

/**
 * A resource (file or folder) of the content system.
 */
public interface Resource
{
  /**
   * Kind of resource.
   */
  enum Type
  {
    FILE, FOLDER
  }

  /**
   * @return the id that stays with the resource when it is moved or renamed
   */
  String getPermanentId();

  /**
   * @return the path of the resource in the content system
   */
  String getLocation();

  Type getType();

  /**
   * @return the size in bytes: of the file, or of everything a folder holds
   */
  long getFileSize();

  /**
   * @return true when the resource exists in the content system
   */
  boolean isValidEntry();

  /**
   * @return the last part of the location: the name of the file or folder
   */
  String getBaseName();

  /**
   * @return the id of the user who created the resource, or null when the store records none
   */
  Id getCreatorId();

  /**
   * @return the location of the folder that holds the resource ("/" for a top-level resource),
   *         or null when the resource has no location
   */
  default String getParentPath()
  {
    String location = getLocation();
    if (location == null)
    {
      return null;
    }
    // One trailing slash is dropped (but "/" is kept), so a folder's own name is not taken for its
    // parent.
    String trimmed = location.endsWith("/") && location.length() > 1 ? location.substring(0, location.length() - 1) : location;
    int slash = trimmed.lastIndexOf('/');
    // Examples: "/a/b/c.txt" gives "/a/b", "/a/b/" gives "/a", and "/a", "a" and "/" give "/".
    return slash <= 0 ? "/" : trimmed.substring(0, slash);
  }
}
