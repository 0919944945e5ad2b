package blackboard.platform.filesystem;

/**
 * Where the files embedded in a piece of text (for example images pasted into a content item's
 * body) are kept: a local directory, or a folder of the private document store.
 */
public interface Location
{
  /**
   * @return the local directory of the embedded files, or null when there is none
   */
  String getEmbeddedFileDirectory();

  /**
   * @return the content system folder that embedded local files are copied to
   */
  String getCSLocationForEmbeddedLocalFiles();

  /**
   * @return the URL prefix under which the embedded files are served
   */
  String getFileUrlStub();

  /**
   * @return true when embedded files go to the private document store rather than a local directory
   */
  boolean getUsesPrivateDocumentsForEmbeddedFiles();

  /**
   * @return true when embedded files are saved as artifacts of the user
   */
  boolean getSaveAsArtifact();

  /**
   * @return true when private-document references are made to the content system folder rather
   *         than through the private document URL
   */
  boolean useCSLocationForPrivateDocuments();

  /**
   * @return true when embedded math images go to the math image folder
   */
  boolean useMathImageDir();
}
