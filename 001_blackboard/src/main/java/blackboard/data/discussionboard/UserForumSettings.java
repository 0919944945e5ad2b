package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

/**
 * The <code>{@link UserForumSettings}</code> class is a persist data bean representing the user settings in
 * a discussion board.
 */
@PublicAPI
public class UserForumSettings
    extends BbObject
{
  /**
   * Changing this value makes previously serialized UserForumSettings instances fail to
   * deserialize.
   */
  private static final long serialVersionUID = -3303348511193851326L;

  /**
   * DataType for this <code>UserForumSettings</code> class
   */
  public static final DataType DATA_TYPE = new DataType(UserForumSettings.class);

  /**
   * Default constructor
   */
  public UserForumSettings()
  {
    // Both ids start unset, so validate() rejects the object until user and forum are set. The
    // role starts as DEFAULT (PARTICIPANT) and the subscription as "N".
    _bbAttributes.setId("users_pk1", Id.UNSET_ID);
    _bbAttributes.setId("ForumId", Id.UNSET_ID);
    _bbAttributes.setString("msg_sort", null);
    _bbAttributes.setString("srch_sort", null);
    _bbAttributes.setBbEnum("forum_role", ForumRole.DEFAULT);
    _bbAttributes.setCalendar("dt_last_visit", null);
    _bbAttributes.setString("alias", null);
    _bbAttributes.setString("subscribed_ind", "N");
    _bbAttributes.setBbObject("user", null);
  }

  public UserForumSettings(UserForumSettings settings)
  {
    // Defaults are set first, so a null argument or a failed clone still leaves a fully
    // initialised object.
    this();
    if(settings != null) {
      try
      {
        // All attributes are replaced at once with the clone of the source's attributes, not
        // copied field by field.
        _bbAttributes = (BbAttributes)settings.getBbAttributes().clone();
      }
      catch (CloneNotSupportedException e)
      {
        // A clone failure is only logged, not thrown; the new object keeps the constructor
        // defaults.
        LogServiceFactory.getInstance().logError("Could not clone the _bbAttributes", e);
      }
    }
  }
  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Get the unique identifier of the user associated with this forum membership
   *
   * @return user id
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId("users_pk1");
  }

  /**
   * Set the unique identifier of the user associated with this forum membership
   *
   * @param id user id
   */
  public void setUserId(Id id)
  {
    _bbAttributes.setId("users_pk1", id);
  }

  /**
   * Get the value of the field 'msg_sort' that defines the sort method of messages in this forum
   *
   * @return the value of the msg_sort field
   */
  public String getMessageSort()
  {
    return _bbAttributes.getSafeString("msg_sort");
  }

  /**
   * Set the value of the field 'msg_sort' that defines the sort method of messages in this forum
   *
   * @param val value of the msg_sort field
   */
  public void setMessageSort(String val)
  {
    _bbAttributes.setString("msg_sort", val);
  }

  /**
   * Get the value of the field 'srch_sort' that defines the sort method of searches in this forum
   *
   * @return the value of the srch_sort field
   */
  public String getSearchSort()
  {
    return _bbAttributes.getSafeString("srch_sort");
  }

  /**
   * Set the value of the field 'srch_sort' that defines the sort method of searches in this forum
   *
   * @param val value of the srch_sort field
   */
  public void setSearchSort(String val)
  {
    _bbAttributes.setString("srch_sort", val);
  }

  /**
   * Get the unique identifier of the forum whose membership is defined by this object
   *
   * @return forum id
   */
  public Id getForumId()
  {
    return _bbAttributes.getSafeId("ForumId");
  }

  /**
   * Set the unique identifier of the forum whose membership is defined by this object
   *
   * @param id forum id
   */
  public void setForumId(Id id)
  {
    _bbAttributes.setId("ForumId", id);
  }

  /**
   * Get a boolean value indicating whether this user is locked out of a forum
   *
   * @return true if the user's forum role is <code>ForumRole.READER</code>
   */
  public boolean getIsLockedOut()
  {
    ForumRole fr = getForumRole();
    // Only READER counts as locked out; BLOCKED and every other role report false.
    if(fr == ForumRole.READER) {
      return true;
    } 
    return false;
  }

  /**
   * Set a boolean value indicating whether this user is locked out of a forum
   *
   * @param val if true, the user's forum role is set to <code>ForumRole.READER</code>
   */
  public void setIsLockedOut(boolean val)
  {
    // Passing false leaves the role unchanged, so this cannot lift a lockout; use setForumRole for
    // that.
    if(val) {
      setForumRole(ForumRole.READER);
    }
  }

  /**
   * Get a boolean value indicating whether this user has admin rights for a forum
   *
   * @return true if the user's forum role is <code>ForumRole.MANAGER</code>
   */
  public boolean getAdminInd()
  {
    // This reads the same attribute as getForumRole, so only MANAGER counts as admin.
    ForumRole fr = (ForumRole)_bbAttributes.getBbEnum("forum_role");
    return fr == ForumRole.MANAGER;
  }

  /**
   * Set a boolean value indicating whether this user has admin rights for a forum
   *
   * @param val if true, the user's forum role is set to <code>ForumRole.MANAGER</code>
   */
  public void setAdminInd(boolean val)
  {
    // Passing false leaves the role unchanged; revoking admin needs setForumRole.
    if(val) {
      _bbAttributes.setBbEnum("forum_role", ForumRole.MANAGER);
    }
  }

  /**
   * Get the anonymous alias for this user
   *
   * @return anonymous alias
   */
  public String getAlias()
  {
    return _bbAttributes.getSafeString("alias");
  }

  /**
   * Set the anonymous alias for this user
   *
   * @param val anonymous alias
   */
  public void setAlias(String val)
  {
    _bbAttributes.setString("alias", val);
  }

  /**
   * return enum value for  user's role in this forum
   *
   * @return enum 
   */
  public ForumRole getForumRole()
  {
    return (ForumRole)_bbAttributes.getBbEnum("forum_role");
  }

  /**
   * set enum value for  user's role in this forum
   *
   * @param val enum 
   */
  public void setForumRole(ForumRole val)
  {
    _bbAttributes.setBbEnum("forum_role", val);
  }

  
  /**
   * Get the date and time when user last visited this forum
   *
   * @return date last visited
   */
  public Calendar getDtLastVisit()
  {
    return _bbAttributes.getCalendar("dt_last_visit");
  }

  /**
   * Sets the date and time when user last visited this forum
   *
   * @param val date last visited
   */
  public void setDtLastVisit(Calendar val)
  {
    _bbAttributes.setCalendar("dt_last_visit", val);
  }

  /**
   * Sets the associated extended user info object
   *
   * @param user extended user info
   * @deprecated use {@link #setUser(User)}
   */
  @Deprecated
  public void setUserInfo(User user)
  {
    _bbAttributes.setBbObject("user", user);
  }

  /**
   * Sets a {@link User} 
   * @param user the associated user
   */
  public void setUser(User user)
  {
    _bbAttributes.setBbObject("user", user);
  }

  /**
   * Get the associated user info object
   *
   * @return extended user info
   */
  public User getUser()
  {
    return (User)_bbAttributes.getBbObject("user");
  }

  /**
   * Get value indicating whether this user has subscription for the associated forum
   * @return Y if the user has a subscription to the associated forum, N otherwise
   */
  public String getSubscribedInd()
  {
    return _bbAttributes.getSafeString("subscribed_ind");
  }

  /**
   * Sets value for whether this user has a subscription for the associated forum
   *
   * @param subscribedInd if this value is Y, the user has a subscription to the associated forum, otherwise this
   * value should be N
   */
  public void setSubscribedInd(String subscribedInd)
  {
    _bbAttributes.setString("subscribed_ind", subscribedInd);
  }

  /**
   * The possible values for forum role (forum permissions).
   */
  public static final class ForumRole extends BbEnum
  {
    /** Role is MODERATOR. */
    public static final ForumRole MODERATOR = new ForumRole("MODERATOR");
    /** Role is READER. */
    public static final ForumRole READER = new ForumRole("READER");
    /** Role is MANAGER. */
    public static final ForumRole MANAGER  = new ForumRole("MANAGER");
    /** Role is BUILDER. */
    public static final ForumRole BUILDER  = new ForumRole("BUILDER");
    /** Role is GRADER. */
    public static final ForumRole GRADER  = new ForumRole("GRADER");
    /** Role is FACILITATOR. */
    public static final ForumRole FACILITATOR  = new ForumRole("FACILITATOR");
    /** Role is PARTICIPANT. */
    public static final ForumRole PARTICIPANT  = new ForumRole("PARTICIPANT");
    /** Role is BLOCKED. */
    public static final ForumRole BLOCKED  = new ForumRole("BLOCKED");
    
    /**  
     * DEFAULT role is PARTICIPANT role
     */
    public static final ForumRole DEFAULT = (ForumRole)defineDefault(PARTICIPANT);
    
    /**
     * The constructor is private, so the constants declared here are the only ForumRole instances,
     * which is what the == checks in this file rely on.
     */
    private ForumRole(String enumFieldName) {
      super(enumFieldName);
    }
    /**
     * This returns a fresh array on each call, so callers may reorder it. Its order differs from
     * declaration order.
     */
    public static ForumRole[] getValues() {
      return new ForumRole[] {
          MANAGER, BUILDER, MODERATOR, GRADER, FACILITATOR, PARTICIPANT, READER, BLOCKED};
    }
    public static ForumRole fromExternalString(String externalString) throws IllegalArgumentException {
      // A null or empty string maps to DEFAULT (PARTICIPANT) rather than failing. Other strings go
      // to BbEnum lookup, which declares IllegalArgumentException.
      if(externalString == null || externalString.equals("")) {
        return DEFAULT;
      }

      return (ForumRole)BbEnum.fromExternalString(externalString, ForumRole.class);
    }
    
    /**
     *  Get localized name of ForumRole uses "discussion_board" BbResourceBundle and "manage.forum.users.role.ROLE_NAME" properties
     */
    public String getLocalizedName() {
      BbResourceBundle dbBundle = 
        BundleManagerFactory.getInstance().getBundle("discussion_board");
      
      // The key is built from the field name, e.g. "manage.forum.users.role.READER", so each role
      // needs a matching entry in the "discussion_board" bundle.
      return dbBundle.getString("manage.forum.users.role." + this.toFieldName());
    }
    
    /**
     * @return  name for role e.g. READER
     */
    public String getName() {
      return toFieldName();
    }
  };

  /**
   * Validate the data in this object
   *
   * @throws ValidationException if any problems are detected with the data
   */
  @Override
  public void validate()
      throws ValidationException
  {
    // Warnings are collected first and thrown together, so the caller sees every problem at once.
    ValidationException ve = new ValidationException();

    if (!getUserId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set", "users_pk1 must be set"));
    }

    if (!getForumId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set", "forummain_pk1 must be set"));
    }

    // A null alias is allowed; only a non-null alias over 255 characters is rejected.
    if (getAlias() != null && getAlias().length() > 255)
    {
      ve.addWarning(new ValidationWarning("Alias exceeds max length", "alias must be 255 characters or less."));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
