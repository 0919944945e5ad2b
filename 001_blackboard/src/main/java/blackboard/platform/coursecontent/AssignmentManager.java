/*
 * Declares operations for building and persisting an assignment from its content item and gradable
 * item. It also loads and removes the assignment's content files and maps between a content id and
 * its gradable item. AssignmentManagerFactory hands out one shared implementation.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.impl.AssignmentEventHandler;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

/**
 * Manages assignments: their content item, gradebook column and attached files.
 */
public interface AssignmentManager
{
  Content setAssignmentContentValues(String title, Id parentId, Id courseId);

  GradableItem setGradableItemValues(String title, Id contentId, Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the overload above, plus a grading schema id.
   */
  GradableItem setGradableItemValues(String title, Id contentId, Id courseId, Id gradingSchemaId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes both the previous and the new gradable item, together with an operation value from
   * AssignmentEventHandler.
   */
  void persistAssignment(Content content, GradableItem oldGradableItem, GradableItem gradableItem, AssignmentEventHandler.Operation operation) throws PersistenceException, ValidationException;

  List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException;

  void removeContentFile(Id removeId) throws PersistenceException;

  /**
   * Looks up in the opposite direction to getContent below. Both declare KeyNotFoundException as
   * well as PersistenceException.
   */
  GradableItem getGradableItem(Id contentId) throws KeyNotFoundException, PersistenceException;

  Content getContent(GradableItem gradableItem) throws KeyNotFoundException, PersistenceException;

  boolean isAssignmentAvailable(Content content);
}
