package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.impl.UUIDPersister;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.List;

/**
 * A group of members of a course. A group set is a group that holds other groups (its members
 * have its id as set id) and shares its settings with them.
 */
@Table( "groups" )
public class Group extends AbstractIdentifiable implements UniversallyIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Group.class );

  /**
   * Persister for the UUIDs of groups.
   */
  public static final UUIDPersister<Group> UUID_PERSISTER = new UUIDPersister<Group>( "groups", "pk1", "uuid" );

  @Column( "crsmain_pk1" )
  @RefersTo( Course.class )
  private Id _courseId;

  /**
   * This column refers to another row of the same table, the group set that this group belongs to.
   */
  @Column( "set_pk1" )
  @RefersTo( Group.class )
  private Id _setId;

  @Column( "set_ind" )
  private boolean _isGroupSet;

  @Column( value = "group_name", multiByte = true )
  private String _title;

  @Column( value = "group_description", multiByte = true )
  private String _description;

  @Column( "available_ind" )
  private boolean _isAvailable;

  @Column( "signup_ind" )
  private boolean _isSignUpOnly;

  @Column( "self_enrl_ind" )
  private boolean _selfEnrolledAllowed;

  @Column( "show_signup_ind" )
  private boolean _showSignUp;

  @Column( "max_enrollment" )
  private int _maximumEnrollment;

  @Column( "batch_uid" )
  private String _batchUid;

  @Column( "uuid" )
  private String _uuid;

  /** Not stored with the group: the portal tab of the group's space, set by whoever knows it. */
  private Id _tabId;

  /**
   * Only for the insert procedure: whether a discussion forum is made with the group.
   */
  private boolean _withForum;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * Returns the id of the group set this group belongs to, or null when it belongs to none.
   */
  public Id getSetId()
  {
    return _setId;
  }

  public void setSetId( Id setId )
  {
    _setId = setId;
  }

  public boolean isGroupSet()
  {
    return _isGroupSet;
  }

  public void setGroupSet( boolean isGroupSet )
  {
    _isGroupSet = isGroupSet;
  }

  /**
   * Returns whether the group belongs to a group set.
   */
  public boolean isInGroupSet()
  {
    // A set id that is present but not valid counts as no set. setDefaultValues applies the same
    // rule when it clears such an id.
    return _setId != null && Id.isValid( _setId );
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _isAvailable = isAvailable;
  }

  /**
   * Returns whether the group is open only for sign-up (not yet in use).
   */
  public boolean isSignUpOnly()
  {
    return _isSignUpOnly;
  }

  public void setSignUpOnly( boolean isSignUpOnly )
  {
    _isSignUpOnly = isSignUpOnly;
  }

  /**
   * Returns whether students may enrol themselves.
   */
  public boolean isSelfEnrolledAllowed()
  {
    return _selfEnrolledAllowed;
  }

  public void setSelfEnrolledAllowed( boolean selfEnrolledAllowed )
  {
    _selfEnrolledAllowed = selfEnrolledAllowed;
  }

  /**
   * Returns whether the group is shown on the sign-up sheet.
   */
  public boolean isShowSignUp()
  {
    return _showSignUp;
  }

  public void setShowSignUp( boolean showSignUp )
  {
    _showSignUp = showSignUp;
  }

  /**
   * Returns the maximum number of members who may enrol themselves; 0 means no limit.
   */
  public int getMaximumEnrollment()
  {
    return _maximumEnrollment;
  }

  public void setMaximumEnrollment( int maximumEnrollment )
  {
    _maximumEnrollment = maximumEnrollment;
  }

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid( String batchUid )
  {
    _batchUid = batchUid;
  }

  public boolean isWithForum()
  {
    return _withForum;
  }

  public void setWithForum( boolean withForum )
  {
    _withForum = withForum;
  }

  /**
   * Fills in the values a group needs before it is saved: an empty title becomes "" and a group
   * without a group set is not a member of one.
   */
  public void setDefaultValues()
  {
    if ( _title == null )
    {
      _title = "";
    }
    // Only an invalid id is cleared. A null id stays null and a valid one is kept, which matches
    // isInGroupSet.
    if ( _setId != null && !Id.isValid( _setId ) )
    {
      _setId = null;
    }
  }

  /**
   * Returns whether the given course membership belongs to this group.
   */
  public boolean isUserAMember( Id courseMembershipId )
  {
    // courseMembershipId must not be null because equals is called on it. Every call loads all
    // memberships of the group again, and a group with no members gives false.
    List<GroupMembership> memberships = GroupMembershipDAO.get().loadByGroupId( getId() );
    for ( GroupMembership membership : memberships )
    {
      if ( courseMembershipId.equals( membership.getCourseMembershipId() ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the portal tab that shows the group's space, or null when it has none
   */
  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId( Id tabId )
  {
    _tabId = tabId;
  }

  @Override
  public String getRawUuid()
  {
    // The column value exactly as held in the field, without going through the persister.
    return _uuid;
  }

  @Override
  public String getUuid()
  {
    return UniversallyIdentifiableUtil.getUuid( this, UUID_PERSISTER );
  }

  @Override
  public void setUuid( String uuid )
  {
    // The field takes whatever UniversallyIdentifiableUtil returns for the argument, not the
    // argument itself.
    _uuid = UniversallyIdentifiableUtil.getUuidToSet( this, uuid );
  }
}
