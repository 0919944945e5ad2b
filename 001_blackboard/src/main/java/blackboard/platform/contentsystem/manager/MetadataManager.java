package blackboard.platform.contentsystem.manager;

/**
 * Manages the metadata of content system resources. The content system is an outside system; members are declared here as the start part comes
 * to call them.
 */
public interface MetadataManager
{
  /**
   * The area of the product whose metadata form applies to a resource.
   */
  enum ContentArea
  {
    COURSECONTENT, CONTENTCOLLECTION, PORTFOLIO
  }

  /**
   * @param fileId id of the file (its entry in the content system)
   * @param fileName name of the file, as shown
   * @param area the area whose metadata form applies
   * @return the markup that shows the file's metadata; empty when it has none
   */
  String displayMetadata(blackboard.persist.Id fileId, String fileName, ContentArea area);

  /**
   * @param html markup of a learning object's text
   * @return the markup with each metadata reference replaced by the metadata's attributes
   */
  String getMetadataAttributesContent(String html);
}
