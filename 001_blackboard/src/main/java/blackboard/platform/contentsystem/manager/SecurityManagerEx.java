package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;

/**
 * Extended permission checks of the content system. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface SecurityManagerEx extends SecurityManager
{
  /**
   * Checks that the current user may change the document (file or folder) at the location.
   *
   * @throws FileSystemException when the document does not exist or the user may not change it
   */
  void assertDocumentIsEditable(String location) throws FileSystemException;

  /**
   * @return the name without the characters the content system does not allow in an entry name
   */
  String removeInvalidEntryNameCharacters(String name);
}
