package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;

/**
 * Extended permission checks of the content system. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface SecurityManagerEx extends SecurityManager
{
  /**
   * @param request the request of the user
   * @param content the content item the file belongs to
   * @param file the content item's file (its link into the content system)
   * @return true when the user may edit the file in the content system
   */
  boolean isContentFileEditable(javax.servlet.http.HttpServletRequest request, blackboard.data.content.Content content,
                                blackboard.data.content.ContentFile file);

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
