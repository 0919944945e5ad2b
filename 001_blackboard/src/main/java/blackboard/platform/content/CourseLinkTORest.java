package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentDetail;
import blackboard.platform.rest.content.ContentHandlerException;
import blackboard.platform.rest.content.CoreBaseTORest;
import blackboard.platform.rest.util.IdTORest;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Transfer object representing a Course Content Link item on the Ultra UI.
 *
 */
public class CourseLinkTORest extends CoreBaseTORest implements ContentDetail
{
  /**
   * Transfer object for a course link; only one of the content, announcement and TOC referrer ids
   * is set from a link, matching its referrer type.
   */
  private String _title;
  private Boolean _isAvailable;
  private IdTORest _courseContent;
  private IdTORest _announcement;
  private IdTORest _courseTOC;
  private IdTORest _linkSourceId;
  private String _linkSourceTable;
  private Link.ReferredToType _linkSourceName;
  private Link _link;

  /**
   * Builds the transfer object from an existing course link.
   *
   * @param link Actual course link representation.
   */
  public CourseLinkTORest(Link link)
  {
    // Kept so getOriginalLink can return the source link; @JsonIgnore keeps it out of serialized
    // output.
    _link = link;
    _title = link.getTitle();
    _isAvailable = link.getIsAvailable();


    // Referrer types other than these three leave all three referrer fields null.
    if (link.getReferrerType().equals(Link.ReferrerType.CONTENT)) {
      _courseContent = new IdTORest(link.getReferrerId());
    }
    else if(link.getReferrerType().equals(Link.ReferrerType.ANNOUNCEMENT)) {
      _announcement = new IdTORest(link.getReferrerId());
    }
    else if(link.getReferrerType().equals(Link.ReferrerType.COURSE_TOC)) {
      _courseTOC = new IdTORest(link.getReferrerId());
    }

    // The link source comes from the referred-to side: its id, its field name as the table, and
    // the type itself.
    _linkSourceId = new IdTORest(link.getReferredToId());
    _linkSourceTable = link.getReferredToType().getFieldName();
    _linkSourceName = link.getReferredToType();
  }

  /**
   * No-argument constructor leaves every field null, for building the object from request data.
   */
  public CourseLinkTORest()
  {
  }

  public IdTORest getCourseContent()
  {
    return _courseContent;
  }

  public String getLinkSourceTable()
  {
    return _linkSourceTable;
  }

  public void setLinkSourceTable(String linkSourceTable)
  {
    _linkSourceTable = linkSourceTable;
  }

  public void setCourseContent(IdTORest courseContent)
  {
    _courseContent = courseContent;
  }

  public IdTORest getAnnouncement()
  {
    return _announcement;
  }

  public void setAnnouncement(IdTORest announceMent)
  {
    _announcement = announceMent;
  }

  public IdTORest getCourseTOC()
  {
    return _courseTOC;
  }

  public void setCourseTOC(IdTORest courseTOC)
  {
    _courseTOC = courseTOC;
  }

  public IdTORest getLinkSourceId()
  {
    return _linkSourceId;
  }

  public void setLinkSourceId(IdTORest linkSourceId)
  {
    _linkSourceId = linkSourceId;
  }

  /**
   * The enum is kept for server use only; clients see the same source through linkSourceTable.
   */
  @JsonIgnore
  public Link.ReferredToType getLinkSourceName()
  {
    return _linkSourceName;
  }

  public void setLinkSourceName(Link.ReferredToType linkSourceName)
  {
    _linkSourceName = linkSourceName;
  }

  /**
   * Always reports the course link handler, whatever link the object holds.
   */
  @Override
  public String getContentHandler() {
    return ContentHandlerInfo.CourseLink.getHandle();
  }
  
  /**
   * Returns the link this object was built from, if any.
   *
   * @return the original Link
   */
  @JsonIgnore
  public Link getOriginalLink()
  {
    return _link;
  }

  /**
   * Intentionally does nothing; course links have no partially visible state here.
   */
  @Override
  public void setPartiallyVisible() {

  }
  
  /**
   * Validates that the content may be placed in its location within the current course.
   *
   * @param content Content object
   * @throws ContentHandlerException Exception by method, for parent object to use for errors.
   */
  @Override
  public void validateAndPrepareContent(Content content) throws ContentHandlerException
  {
    // The course comes from the current request context, so this must run with a course set in
    // that context.
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    UltraContentHelper.validateContentLocation(content, course);
  }

  /**
   * Fills this object with sample values and returns it.
   *
   * @param sampleType the kind of sample requested
   * @param intention the intended operation
   * @return this object, filled with sample values
   */
  @Override
  public CourseLinkTORest getSampleObject(String sampleType, Integer intention)
  {
    // Fixed sample ids and table, with availability on and an empty title; this mutates and
    // returns this instance instead of a copy.
    _courseContent = new IdTORest("_3_1", true);
    _linkSourceId = new IdTORest("_29_1", true);
    _linkSourceTable = "CONTENT";
    _isAvailable = true;
    _title = "";
    return this;
  }


}
