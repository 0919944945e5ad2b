package blackboard.platform.contentsystem.data;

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
}
