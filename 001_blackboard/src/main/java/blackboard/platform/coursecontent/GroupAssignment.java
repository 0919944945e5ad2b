package blackboard.platform.coursecontent;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;

/**
 * The assignment of a content item to a course group (a row of course_content_group). A row stays
 * when the group is unassigned: it is then kept with the assigned flag off.
 */
@Table("course_content_group")
public class GroupAssignment extends AbstractIdentifiable
{
  /**
   * Data type tied to this class, shared by all its instances.
   */
  public static final DataType DATA_TYPE = new DataType(GroupAssignment.class);

  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  private Id _contentId;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column("assigned_ind")
  private boolean _assigned;

  /**
   * Order of the group among the groups assigned to the content; null until one is given.
   */
  @Column("position")
  private Integer _groupPosition;

  /**
   * Title of the group when it was assigned; kept in step by GroupAssignmentDAO.syncGroupName.
   */
  @Column("group_name")
  private String _groupName;

  /**
   * Loaded on first use by {@link #getContent()}.
   */
  private transient Content _content;

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
    // The cached content belongs to the old id, so it is dropped and the next getContent() loads
    // it for the new one.
    _content = null;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public boolean isAssigned()
  {
    return _assigned;
  }

  public void setAssigned(boolean assigned)
  {
    _assigned = assigned;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  public Integer getGroupPosition()
  {
    return _groupPosition;
  }

  public void setGroupPosition(Integer groupPosition)
  {
    _groupPosition = groupPosition;
  }

  /**
   * @return true when the group has made at least one attempt (of any status) on this assignment
   */
  public boolean hasAttempts()
  {
    // Queries on every call and caches nothing, so a loop over many assignments makes one lookup
    // each.
    return GroupAttemptDAO.get().getNumberOfAttemptsByGroup(getId()) > 0;
  }

  /**
   * @return the assigned content item, loaded on first call
   * @throws PersistenceRuntimeException if the content cannot be loaded
   */
  public Content getContent()
  {
    // Loads at most once per content id. With no content id this returns null without a lookup. A
    // failed load caches nothing, so the next call tries again.
    if (_content == null && _contentId != null)
    {
      try
      {
        _content = ContentDbLoader.Default.getInstance().loadById(_contentId);
      }
      catch (PersistenceException e)
      {
        // Rethrown unchecked so the getter keeps a plain signature; callers must still expect it.
        throw new PersistenceRuntimeException(e);
      }
    }
    return _content;
  }
}
