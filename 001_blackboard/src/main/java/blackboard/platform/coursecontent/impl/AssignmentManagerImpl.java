/*
 * Builds and saves assignments. Each assignment pairs a Content item that uses the ASSIGNMENT
 * handler with a GradableItem Grade Center column. setAssignmentContentValues and
 * setGradableItemValues only prepare unsaved objects. persistAssignment then saves the content,
 * links the column to the saved content id, persists the column and fires assignment events.
 * getGradableItem and getContent move between the two halves through the content id. Every
 * gradebook access goes through the manager obtained without a security check.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentManager;
import blackboard.data.course.Course;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.platform.coursecontent.AssignmentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Implementation of {@link AssignmentManager}.
 */
public class AssignmentManagerImpl implements AssignmentManager
{
  /**
   * {@inheritDoc}
   */
  @Override
  public Content setAssignmentContentValues(String title, Id parentId, Id courseId)
  {
    // Nothing is stored here; the returned Content has no id until it is persisted.
    Content cnt = new Content();
    cnt.setParentId(parentId);
    cnt.setTitle(title);
    cnt.setCourseId(courseId);
    cnt.setContentHandler(ScoreProviderStrings.ASSIGNMENT);

    return cnt;
  }

  /**
   * {@inheritDoc}
   * @throws KeyNotFoundException if the category cannot be found
   */
  @Override
  public GradableItem setGradableItemValues(String title, Id contentId, Id courseId)
          throws KeyNotFoundException, PersistenceException
  {
    // Passing a null schema id makes the overload choose the course's score schema.
    return setGradableItemValues(title, contentId, courseId, null);
  }

  @Override
  public GradableItem setGradableItemValues(String title, Id contentId, Id courseId, Id gradingSchemaId) throws KeyNotFoundException, PersistenceException
  {
    // With no schema given, the first schema returned for the course under the SCORE type title is
    // used. If that list is empty, get(0) throws IndexOutOfBoundsException.
    if (gradingSchemaId == null)
    {
       List<GradingSchema> schemas =  GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, BaseGradingSchema.Type.SCORE.getTitle(), true);
       
       gradingSchemaId = schemas.get(0).getId();
    }
    GradableItem gradableItem = new GradableItem();
    gradableItem.setCourseId(courseId);
    gradableItem.setCourseContentId(contentId);
    gradableItem.setDateAdded(Calendar.getInstance());

    // The category is the course category titled with the key Assignment.name. The same lookup is
    // repeated in persistAssignment for new items that have no category.
    OutcomeDefinitionCategory odc = OutcomeDefinitionCategoryDbLoader.Default.getInstance().loadByCourseIdAndTitle(courseId, "Assignment.name");
    gradableItem.setCategoryId(odc.getId());
    gradableItem.setGradingSchemaId(gradingSchemaId);
    gradableItem.setTitle(title);
    // New columns start with one allowed attempt.
    gradableItem.setMaxAttempts(1);

    return gradableItem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persistAssignment(Content content, GradableItem oldGradableItem, GradableItem gradableItem, AssignmentEventHandler.Operation operation) throws PersistenceException, ValidationException
  {
    try
    {
      //if modify operation then find the old Content ; if gradable item is null then find one from the db
      Content oldContent = null;
      // When no item is passed, the column already stored for this content is loaded.
      // getGradableItem throws KeyNotFoundException if the content has none, so a brand-new
      // assignment must supply its item.
      if (gradableItem == null)
        gradableItem = getGradableItem(content.getId());

      // For MODIFY, the previous column and the stored content are captured before anything is
      // written. The event and notification calls at the end can then compare old and new values.
      if (operation != null && operation == AssignmentEventHandler.Operation.MODIFY)
      {
        if (oldGradableItem == null)
          oldGradableItem = getGradableItem(content.getId());

        oldContent = getContent(gradableItem);
      }

      // if there is a valid pk id then load the stored item as the old one
      if (oldGradableItem == null && Id.isValidPkId(gradableItem.getId()))
      {
        oldGradableItem = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItem.getId());
      }


      // This path always saves the content as non-group content, whatever flag the caller set.
      content.setIsGroupContent(false);
      ContentDbPersister.Default.getInstance().persist(content);
      ContentDbPersister.Default.getInstance().reposition(content.getId(), content.getPosition());
      // The content id exists only after persist, so the column is linked to it at this point and
      // not earlier.
      gradableItem.setCourseContentId(content.getId());

      gradableItem.setScoreProviderHandle(ScoreProviderStrings.ASSIGNMENT);
 
      // Only a new item with no category gets the default Assignment.name category; an existing
      // item keeps whatever category it has.
      if(oldGradableItem == null && gradableItem.getCategoryId() == null)
      {
        OutcomeDefinitionCategory odc = OutcomeDefinitionCategoryDbLoader.Default.getInstance().loadByCourseIdAndTitle(content.getCourseId(), "Assignment.name");
        gradableItem.setCategoryId(odc.getId());
      }

      // touch the delegated groups and users of the old item so they are loaded
      if(oldGradableItem!= null && oldGradableItem.isDelegatedGrading())
      {
        // The returned lists are discarded. Only GROUPS and RANDOM graders have a list read, and
        // other grader types are skipped. This loads the old item's delegated data before
        // persistGradebookItem runs, so the event and notification calls that receive
        // oldGradableItem afterwards still have it.
        for(DelegatedGrader grader : oldGradableItem.getDelegatedGraders())
        {      
          if(grader.getType().equals(DelegatedGrader.GraderType.GROUPS))
          {
            grader.getDelegatedGroups();
          }
          else if(grader.getType().equals(DelegatedGrader.GraderType.RANDOM))
          {
            grader.getDelegatedUsers();
          }
        }
      }
     
      // The Ultra flag comes from the column's course, not from the content, and is passed to
      // persistGradebookItem.
      Course course = CourseDbLoader.Default.getInstance().loadById(gradableItem.getCourseId());
      boolean isUltra = course.getUltraStatus().isUltra();
      GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(oldGradableItem, gradableItem, isUltra);

      // Events fire only when an operation is given, and only after both the content and the
      // column are saved. Delegate-grading notifications are refreshed only for MODIFY.
      if ( operation != null)
        AssignmentEventManager.Factory.getInstance().handleAssignmentOperation(operation, content, gradableItem, oldContent, oldGradableItem, false, false);

      if (operation != null && operation.equals(AssignmentEventHandler.Operation.MODIFY))
        AssignmentEventUtil.updateAssignmentNotificationForDelegateGrading(content, false, gradableItem, oldGradableItem);
    }
    catch (BbSecurityException bse)
    {
      // A security failure is logged and rethrown as PersistenceException, so callers handle a
      // single checked failure type.
      LogServiceFactory.getInstance().logError("security error saving assignment", bse);
      throw new PersistenceException(bse);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException
  {
    return CourseContentManagerFactory.getInstance().loadContentFiles(contentId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeContentFile(Id removeId) throws PersistenceException
  {
    // Takes the content file's own id, not the id of the content that owns it.
    ContentFileDbPersister.Default.getInstance().deleteById(removeId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GradableItem getGradableItem(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // A null result means the content has no column; it is reported as KeyNotFoundException
      // naming the content's external id. Runtime and security failures are wrapped as
      // PersistenceException, so callers only see the declared checked exceptions.
      GradableItem item = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItemByContentId(contentId);
      
      if (item == null)
      {
        throw new KeyNotFoundException("No column found for " + contentId.toExternalString());
      }
      return item;
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
    catch (BbSecurityException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Content getContent(GradableItem gradableItem) throws KeyNotFoundException, PersistenceException
  {
    // Loads the content through the column's course content id.
    return ContentDbLoader.Default.getInstance().loadById(gradableItem.getCourseContentId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAssignmentAvailable(Content content)
  {
    return ContentManager.checkAvailability(content);
  }

}
