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
    /**
     * Each constant picks the metadata form that displayMetadata applies. Java gives each constant
     * an ordinal by its position, so inserting one before the end shifts the ordinals of those
     * after it.
     */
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

  /**
   * Marks as orphaned the metadata of the resources whose location property names the
   * organization, after the organization was deleted.
   *
   * @param courseId the organization's course id (its text id, not its key)
   */
  void setOrphanedOrgByLocationProperty(String courseId);

  /**
   * Marks as orphaned the metadata of the resources whose location property names the course,
   * after the course was deleted.
   *
   * @param courseId the course's course id (its text id, not its key)
   */
  void setOrphanedCourseByLocationProperty(String courseId);
}
