package blackboard.platform.contentsystem.manager;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;

import java.util.Collection;
import java.util.List;

/**
 * Tracks links from course items to content system resources and keeps each resource's linked
 * property in step with those links.
 */
public interface ResourceLinkManager
{
  /**
   * Name of the resource property that marks a resource as linked; the reconcile methods bring it
   * back in line with the stored links.
   */
  public static final String LINKED_PROPERTY = "linked";

  /**
   * Reconciles the linked property of the resource.
   * 
   * @param resourceURLStr The resource url to update the linked property for. This can be a file or a folder.
   */
  public void reconcileLinkedProperty(String resourceURLStr);

  /**
   * Reconciles the linked property for the supplied list of resources.
   * 
   * @param resourceURLs The list of resources to update the linked property for.
   */
  public void reconcileLinkedProperties(Collection<String> resourceURLs);

  /**
   * Check if the Resource has any files that are linked.
   * 
   * @param resource
   * @return true if the Resource contains linked files.
   */
  public boolean containsLinkedResources(Resource resource);

  /**
   * Check if the Resource has any files that are linked.
   * 
   * @param resourceURLStr
   * @return true if the Resource contains linked files.
   */
  public boolean containsLinkedResources(String resourceURLStr);

  /**
   * Check if the resource file is a linked resource.
   * 
   * @param resourceURLStr the resource to be checked.
   * @return true if the resource URL does point to a linked resource.
   */
  public boolean isLinked(String resourceURLStr);

  /**
   * Marks the resource file as being linked to something within the application.
   * 
   * @param resourceURLStr
   */
  public void addLinkedProperty(String resourceURLStr);

  /**
   * Returns a list of CSResourceLink objects that match the supplied search condition info.
   * 
   * @param searchCondition contains the search condition information.
   * @return a list of resource links.
   */
  public List<CSResourceLink> loadBySearch(ResourceLinkSearch searchCondition);

  /**
   * Checks the Resource Link table to see if the file has any records. It will remove the file if it does not have any
   * records.
   * 
   * @param resourceURLStr the url of the file to be cleaned up.
   */
  public void removeFileIfNoLinkExists(String resourceURLStr)
      throws KeyNotFoundException,
      PersistenceException;

  /**
   * Registers a ResourceLink with the content system. This link will allow the file to be styled as a 'link'
   * 
   * @param courseId the course where the linking takes place
   * @param parentId the parent id that links to the element
   * @param resourceURLStr the resource being linked to
   */
  public void registerResourceLink(Id courseId,
                                   Id parentId, 
                                   String resourceURLStr);
  
  /**
   * Registers a ResourceLink with the content system. This link will allow the file to be styled as a 'link'
   * 
   * @param courseId the course where the linking takes place
   * @param parentId the parent id that links to the element
   * @param resourceURLStr the resource being linked to
   * @param storageType the storage type of the link
   */
  public void registerResourceLink(Id courseId,
                                   Id parentId, 
                                   String resourceURLStr,
                                   CSResourceLink.StorageType storageType);

  /**
   * Registers any resource links with the content system.
   * 
   * @param courseId the course where the linking takes place
   * @param parentId the parent id that links to the element
   * @param text the resource being linked to
   * 
   * @return a list containing the list resource URLs. These resource URLs are already decoded
   * by this method and should be used as is.
   */
  public List<String> registerEmbeddedResourceLinks(Id courseId,
                                                    Id parentId, 
                                                    FormattedText text);

  /**
   * Registers only content system links (resource url) that contain an alt property with the content system. This link
   * will allow the file to be styled as a 'link'.
   * 
   * @param courseId the course where the linking takes place
   * @param parentId the parent id that links to the element
   * @param text the resource being linked to
   */
  public void registerParentOfEmbeddedHtmlResourceLinksWithoutAltProp(Id courseId,
                                                                             Id parentId, 
                                                                             FormattedText text);

  /**
   * Unregisters the resource link from the content system.
   * 
   * @param courseId the course where the linking takes place
   * @param resourceURLStr the resource url used to identify the link
   */
  public void unregisterResourceLink(Id courseId, String resourceURLStr);

  /**
   * Deletes the links that match the supplied course and parent ids.
   * 
   * @param courseId
   * @param parentId
   */
  public void unregisterResourceLinks(Id courseId,
                                      Id parentId);

  /**
   * Updates the parent id of a resource link.
   * 
   * @param linkId
   * @param parentId
   */
  public void updateParentIdOfResourceLink(Id linkId,
                                           Id parentId);
  
  /**
   * Updates the parent id of all resource links that match the old parent id and course id
   * 
   * @param courseId
   * @param oldParentId
   * @param newParentId
   */
  public void updateParentIdOfResourceLinks(Id courseId, Id oldParentId, Id newParentId);

  /**
   * Returns the list of resource links that match the supplied resource URL.
   * 
   * @param url the resource to be check for links (this url should already be decoded)
   * @return the list of resource links that match the supplied resource URL.
   */
  public List<CSResourceLinkWrapper> getResourceLinks(String url);

  /**
   * Returns a list of resource link objects for a give course and id
   * 
   * @param courseId
   * @param id
   * @return a list of CSResourceLink objects
   */
  public List<CSResourceLink> getResourceLinksByCourseIdAndParentId(Id courseId,
                                                                    Id id);
  
  /**
   * Loads an instance of CSResourceLink for a given id
   * 
   * @param id unique string id for the resource link
   * @return a single CSResourceLink
   * @throws KeyNotFoundException - id could not be found for a CSResourceLink
   */
  public CSResourceLink loadResourceLinkById(String id)
      throws KeyNotFoundException;

  /**
   * Check to see if the resource already has links to it.
   * 
   * @param resourceURLStr the resource url string that needs to be checked.
   * @return true if the resource is already linked to, false otherwise.
   */
  public boolean isResourceLinked(String resourceURLStr);

  /**
   * Returns a list of linked Resources that match the supplied search condition info.
   * 
   * @param searchCondition contains the search condition information.
   * @return a list of linked resources.
   */
  public List<Resource> loadLinkedResourcesBySearch(CourseLinkedResourceSearch searchCondition);
  
  /**
   * Removes the resource links from oldText that are not in newText
   * 
   * @param oldText old html text
   * @param newText new html text
   * @param contextId
   * @param isCourse
   * @throws Exception
   */
  public void removeOldResourceLinks(FormattedText oldText, FormattedText newText, Id contextId, boolean isCourse) throws Exception;

  /**
   * Gets a list of courses that the resource is linked in based on the resource's locator string
   *  
   */
  public List<Course> getLinkingCoursesByLocation(String locator) throws PersistenceException;
  
  /**
   * Ensures that the incoming resource link is not shared among courses. Different than checking for external link,
   * this method explicitly checks that this resource is not being re-used anywhere else outside the passed in course.
   * 
   * @param resource
   * @param course
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  public void assertCourseResourceLink(Resource resource, Course course) throws PersistenceException, KeyNotFoundException;
}
