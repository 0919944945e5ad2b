package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.content.CourseLink;
import blackboard.data.content.Lesson;
import blackboard.data.content.LessonPlan;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.LabelEnum;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * A policy class that determines if a notification should be sent for a particular content item. In some cases, we only send if
 * the state of something changed. In other cases, we always send. And in still other cases we never send, like content containers.
 */
public class ContentNotificationPolicy
{
  /**
   * Construct the content notification policy class. This will make copies of the oldContentState and newContentState.
   * 
   * @param oldContentState The old state of the content item. Only valid for existing objects being persisted. If this is not valid
   *          pass null.
   * @param newContentState The new state of the content item.
   */
  public ContentNotificationPolicy(Content oldContentState, Content newContentState)
  {
    // Both states are cloned so later changes to the caller's objects cannot alter the decision. A
    // null old state means an insert; newContentState must not be null.
    if (oldContentState != null) _oldContentState = (Content) oldContentState.clone();
    _newContentState = (Content) newContentState.clone();
    _updatingExistingContent = (oldContentState != null);
  }

  /**
   * Check the notification policy for the given state changes and other details. This will work out if a notification should be sent.
   * 
   * @return true if a notification should be sent
   */
  public boolean shouldSendNotification()
  {
    boolean shouldSendNotification = false;
    // Lessons and lesson plans notify on insert, or on an update that changes the start date, end
    // date, availability or title. In an Ultra course a Lesson never notifies; a LessonPlan still
    // can.
    if (isNotificationSendingContentContainer())
    {
      // send if: a) we are doing an insert or b) we changed something relevant for a lesson
      if (!_updatingExistingContent || (_updatingExistingContent && 
    		  (startDateChanged() || endDateChanged() || availabilityChanged() || titleChanged())))
      {
        // if we are a lesson in ultra then don't send
        if (!(_newContentState instanceof Lesson) || !isUltraCourse())
        {
          shouldSendNotification = true;
        }
      }
    }
    else
    {
      // The branch order matters: Ultra indirect content is suppressed before any other rule
      // applies, and a link is decided only by its target type even when it is also a folder or an
      // assignment.
      if(isUltraCourseIndirectContent())
      {
        // don't send notifications for ultra indirect content 
        shouldSendNotification = false;
      }
      else if(_newContentState instanceof CourseLink)
      {
        // only links to journals, blogs and discussion boards send notifications
        if (linkSupportsNotifications())
        {
          shouldSendNotification = true;
        }
      }
      else if(isUltraBbPageContainer())
      {
        shouldSendNotification = true;
      }
      else if(isContentContainer() || isAssignmentContent())
      {
        shouldSendNotification = false;
      }
      // for all other cases send a notification
      else 
      {
        shouldSendNotification = true;
      }
    }
    
    return shouldSendNotification;
  }

  private boolean startDateChanged()
  {
    return !calendarsAreEqual(_oldContentState.getStartDate(), _newContentState.getStartDate());
  }

  private boolean endDateChanged()
  {
    return !calendarsAreEqual(_oldContentState.getEndDate(), _newContentState.getEndDate());
  }

  private boolean calendarsAreEqual(Calendar date1, Calendar date2)
  {
    // Two null dates count as equal, and null versus non-null counts as changed. Calendar.equals
    // also compares time zone and lenient settings, not only the instant.
    if((date1 == null) && (date2 == null))
    {
      return true;
    }
    if((date1 != null) && (date2 == null))
    {
      return false;
    }
    if((date1 == null) && (date2 != null))
    {
      return false;
    }
    if((date1 != null) && (date2 != null))
    {
      return date1.equals(date2);
    }
    // we should never get here
    return false;
  }

  private boolean availabilityChanged()
  {
    // Only called during an update, when the old state is non-null.
    return _oldContentState.getIsAvailable() != _newContentState.getIsAvailable(); 
  }

  private boolean titleChanged()
  {
    return !StringUtil.isEqual(_oldContentState.getTitle(), _newContentState.getTitle()); 
  }
  
  private boolean isContentContainer()
  {
    return StringUtil.isEqual(_newContentState.getContentHandler(), ContentHandlerInfo.Folder.getHandle());
  }
  
  private boolean isAssignmentContent ()
  {
    return StringUtil.isEqual(_newContentState.getContentHandler(), ContentHandlerInfo.Assignment.getHandle());
  }
  
  private boolean isUltraBbPageContainer ()
  {
    return _newContentState.getIsBbPage();
  }
  
  boolean isUltraCourseIndirectContent()
  {
    // Indirect content is checked only with the Ultra UI enabled and a valid parent id. A missing
    // course or TOC, or a load failure, counts as not indirect, so notifications are not
    // suppressed in those cases.
    if(UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      Id parentContentId = _newContentState.getParentId();
      if (Id.isValid(parentContentId))
      {
        Id courseId = _newContentState.getCourseId();
        try
        {
          Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
          if(!course.getUltraStatus().isUltra())
          {
            return false;
          }
          
          CourseToc courseToc = CourseTocDbLoader.Default.getInstance().loadByContentId(parentContentId);
          // Content counts as indirect when its parent's TOC entry carries the Ultra indirect
          // label.
          return LabelEnum.ULTRA_COURSE_TOC_INDIRECT_LABEL.getLabel().equals(courseToc.getLabel());
        }
        catch(KeyNotFoundException knfe)
        {
          return false;
        }
        catch(PersistenceException e)
        {
          LogServiceFactory.getInstance().logError("Could not load course by course id (" + courseId + ") or courseToc by content id (" + parentContentId + ") to determine Ultra indirect content status.", e);
          return false;
        }
      }
    }
	
    return false;
  }
    
  boolean isUltraCourse()
  {
    // Any failure to load the course treats it as non-Ultra, so Lesson notifications still go out
    // in that case.
    Id courseId = _newContentState.getCourseId();
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      if(course == null)
      {
        return false;
      }
      return course.getUltraStatus().isUltra();
    }
    catch(KeyNotFoundException knfe)
    {
      return false;
    }
    catch(PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load course by course id (" + courseId + ") to determine Ultra.", e);
      return false;
    }
  }


  private boolean isNotificationSendingContentContainer()
  {
    // these two types of content should only send a notification if they are new, or the dates, availability or title change
    return ((_newContentState instanceof Lesson) || (_newContentState instanceof LessonPlan));
    
  }

  private boolean linkSupportsNotifications()
  {
    CourseLink link = (CourseLink) _newContentState; 

    String contentHandler = link.getContentHandler();
    
    // A null content handler on the link throws NullPointerException here.
    return (contentHandler.equals(ContentHandlerInfo.Journal.getHandle())
        || contentHandler.equals(ContentHandlerInfo.Blog.getHandle())
        || contentHandler.equals(ContentHandlerInfo.DiscussionBoard.getHandle()));
  }

  private Content _oldContentState;
  private Content _newContentState;
  private boolean _updatingExistingContent;
}
