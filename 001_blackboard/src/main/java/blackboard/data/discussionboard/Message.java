package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.tagging.Tag;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A post of a discussion forum: a thread (no parent) or a reply to another message of the
 * thread, with its author, subject, body and life cycle state.
 */
public class Message extends BbObject
{
  private static final long serialVersionUID = 678278890399547768L;

  public static final DataType DATA_TYPE = new DataType( Message.class );

  /**
   * Transient fields are left out of serialization. This list holds only the replies a loader or
   * caller put in, not every reply stored for the post.
   */
  private transient List<Message> _responses = new ArrayList<Message>();

  /** The read state and counts of the post for the loading user, when the loader filled them in. */
  private transient MessageStatus _messageStatus;

  /** The post's attached file, when the loader filled it in or a caller attached one. */
  private transient MessageAttachment _attachment;

  /** The post's tags, when the loader filled them in. */
  private transient List<Tag> _tags;

  /** The lifecycle as last loaded from or stored to the database; null for a new post. */
  private transient MessageLifecycle _startingLifecycle;

  /**
   * A new post starts with every id unset and no dates. Its body length and hit count are 0, every
   * flag is off, and its lifecycle is DEFAULT, which is PUBLISHED.
   */
  public Message()
  {
    // Declares the author slot with no value. getUser returns null until a loader or setUser fills
    // it.
    _bbAttributes.setBbObject( "User" );
    _bbAttributes.setId( "ForumId", Id.UNSET_ID );
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
    _bbAttributes.setId( "ThreadId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "LastUpdateUserId", Id.UNSET_ID );
    _bbAttributes.setCalendar( "PostDate", null );
    _bbAttributes.setCalendar( "EditDate", null );
    _bbAttributes.setString( "Subject", null );
    _bbAttributes.setFormattedText( "Body", null );
    _bbAttributes.setInteger( "BodyLength", 0 );
    _bbAttributes.setString( "PostedName", null );
    _bbAttributes.setString( "Linkrefid", null );
    _bbAttributes.setInteger( "HitCount", 0 );
    _bbAttributes.setBoolean( "IsFromCartridge", false );
    _bbAttributes.setBoolean( "PostAsAnonymous", false );
    _bbAttributes.setBoolean( "IsThreadLocked", false );
    _bbAttributes.setBoolean( "PostFirst", false );
    _bbAttributes.setBoolean( "Deanonymize", false );
    _bbAttributes.setBoolean( "IsSpam", false );
    _bbAttributes.setBbEnum( "Lifecycle", MessageLifecycle.DEFAULT );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getForumId()
  {
    return _bbAttributes.getSafeId( "ForumId" );
  }

  public void setForumId( Id forumId )
  {
    _bbAttributes.setId( "ForumId", forumId );
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id parentId )
  {
    _bbAttributes.setId( "ParentId", parentId );
  }

  public Id getThreadId()
  {
    return _bbAttributes.getSafeId( "ThreadId" );
  }

  public void setThreadId( Id threadId )
  {
    _bbAttributes.setId( "ThreadId", threadId );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public Id getLastUpdateUserId()
  {
    return _bbAttributes.getSafeId( "LastUpdateUserId" );
  }

  public void setLastUpdateUserId( Id lastUpdateUserId )
  {
    _bbAttributes.setId( "LastUpdateUserId", lastUpdateUserId );
  }

  public Calendar getPostDate()
  {
    return _bbAttributes.getCalendar( "PostDate" );
  }

  public void setPostDate( Calendar postDate )
  {
    _bbAttributes.setCalendar( "PostDate", postDate );
  }

  public Calendar getEditDate()
  {
    return _bbAttributes.getCalendar( "EditDate" );
  }

  public void setEditDate( Calendar editDate )
  {
    _bbAttributes.setCalendar( "EditDate", editDate );
  }

  public String getSubject()
  {
    return _bbAttributes.getString( "Subject" );
  }

  public void setSubject( String subject )
  {
    _bbAttributes.setString( "Subject", subject );
  }

  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText( "Body" );
  }

  public void setBody( FormattedText body )
  {
    _bbAttributes.setFormattedText( "Body", body );
  }

  public int getBodyLength()
  {
    return _bbAttributes.getSafeInteger( "BodyLength" );
  }

  public void setBodyLength( int bodyLength )
  {
    _bbAttributes.setInteger( "BodyLength", bodyLength );
  }

  public String getPostedName()
  {
    return _bbAttributes.getString( "PostedName" );
  }

  public void setPostedName( String postedName )
  {
    _bbAttributes.setString( "PostedName", postedName );
  }

  /**
   * Returns the id of the course link the thread belongs to (graded threads), or null.
   */
  public String getLinkRefId()
  {
    return _bbAttributes.getString( "Linkrefid" );
  }

  public void setLinkRefId( String linkrefid )
  {
    _bbAttributes.setString( "Linkrefid", linkrefid );
  }

  public int getHitCount()
  {
    return _bbAttributes.getSafeInteger( "HitCount" );
  }

  public void setHitCount( int hitCount )
  {
    _bbAttributes.setInteger( "HitCount", hitCount );
  }

  public boolean getIsFromCartridge()
  {
    return _bbAttributes.getSafeBoolean( "IsFromCartridge" );
  }

  public void setIsFromCartridge( boolean isFromCartridge )
  {
    _bbAttributes.setBoolean( "IsFromCartridge", isFromCartridge );
  }

  public boolean getPostAsAnonymous()
  {
    return _bbAttributes.getSafeBoolean( "PostAsAnonymous" );
  }

  public void setPostAsAnonymous( boolean postAsAnonymous )
  {
    _bbAttributes.setBoolean( "PostAsAnonymous", postAsAnonymous );
  }

  public boolean getIsThreadLocked()
  {
    return _bbAttributes.getSafeBoolean( "IsThreadLocked" );
  }

  public void setIsThreadLocked( boolean isThreadLocked )
  {
    _bbAttributes.setBoolean( "IsThreadLocked", isThreadLocked );
  }

  /**
   * Returns whether users must post before they can read the thread.
   */
  public boolean getPostFirst()
  {
    return _bbAttributes.getSafeBoolean( "PostFirst" );
  }

  public void setPostFirst( boolean postFirst )
  {
    _bbAttributes.setBoolean( "PostFirst", postFirst );
  }

  public boolean getDeanonymize()
  {
    return _bbAttributes.getSafeBoolean( "Deanonymize" );
  }

  public void setDeanonymize( boolean deanonymize )
  {
    _bbAttributes.setBoolean( "Deanonymize", deanonymize );
  }

  public boolean getIsSpam()
  {
    return _bbAttributes.getSafeBoolean( "IsSpam" );
  }

  public void setIsSpam( boolean isSpam )
  {
    _bbAttributes.setBoolean( "IsSpam", isSpam );
  }

  public MessageLifecycle getLifecycle()
  {
    return (MessageLifecycle) _bbAttributes.getBbEnum( "Lifecycle" );
  }

  public void setLifecycle( MessageLifecycle lifecycle )
  {
    _bbAttributes.setBbEnum( "Lifecycle", lifecycle );
  }

  /**
   * Returns whether this message starts a thread.
   */
  public boolean isThread()
  {
    // Any message whose parent id Id.isValid rejects counts as a thread, so a post becomes a reply
    // only once a valid parent id is set.
    return !Id.isValid( getParentId() );
  }

  /**
   * Same as {@link #isThread()}: whether the message has no parent.
   */
  public boolean isTopLevelMessage()
  {
    return isThread();
  }

  /**
   * Returns the direct responses loaded into this message, in order; the list is the message's
   * own.
   */
  public List<Message> getResponses()
  {
    return _responses;
  }

  public void setResponses( List<Message> responses )
  {
    // A null list becomes an empty one, so appendResponse can add to it. Any other list is kept as
    // given, not copied, so changes the caller makes to it show here too.
    _responses = responses == null ? new ArrayList<Message>() : responses;
  }

  /**
   * Adds a direct response to those loaded.
   */
  public void appendResponse( Message response )
  {
    _responses.add( response );
  }

  public MessageStatus getMessageStatus()
  {
    return _messageStatus;
  }

  public void setMessageStatus( MessageStatus messageStatus )
  {
    _messageStatus = messageStatus;
  }

  public List<Tag> getTags()
  {
    return _tags;
  }

  public void setTags( List<Tag> tags )
  {
    _tags = tags;
  }

  public MessageAttachment getAttachment()
  {
    return _attachment;
  }

  public void setAttachment( MessageAttachment attachment )
  {
    _attachment = attachment;
  }

  /**
   * The lifecycle the post had when it was last loaded or stored, so a save can tell whether a
   * draft is being published; null for a post that was never loaded or stored.
   */
  public MessageLifecycle getStartingLifecycle()
  {
    return _startingLifecycle;
  }

  /**
   * Loaders and persisters mark the post clean after reading or writing it; the lifecycle it has
   * at that moment is the one stored in the database.
   */
  @Override
  public void setIsDirty( boolean isDirty )
  {
    // Only marking the post clean takes a snapshot of the lifecycle. Marking it dirty keeps the
    // earlier snapshot, so the next save can compare the stored state with the new one.
    super.setIsDirty( isDirty );
    if ( !isDirty )
    {
      _startingLifecycle = getLifecycle();
    }
  }

  /**
   * Whether the author's name shown with the post is worked out from the author's user record
   * (no posted name is stored with the post).
   */
  public boolean getIsCalculatedName()
  {
    // True when no posted name is stored. A post with a stored name keeps that name.
    return StringUtil.isEmpty( getPostedName() );
  }

  /**
   * An anonymous post must not store the author's name.
   *
   * @throws ValidationException when the post is anonymous and carries a posted name
   */
  public void validatePostAnonymous() throws ValidationException
  {
    // An anonymous post with an empty posted name passes, and so does a named post that is not
    // anonymous.
    if ( getPostAsAnonymous() && StringUtil.notEmpty( getPostedName() ) )
    {
      throw new ValidationException( "An anonymous post cannot carry the author's name." );
    }
  }

  /**
   * A post needs a subject; {@link blackboard.persist.impl.NewBaseDbPersister} validates before it
   * saves.
   */
  @Override
  public void validate() throws ValidationException
  {
    // The exception carries a single warning that names the missing subject, for callers that list
    // warnings to the user.
    if ( StringUtil.isEmpty( getSubject() ) )
    {
      ValidationException ve = new ValidationException();
      ve.addWarning( new ValidationWarning( "Required field not set", "Subject value must be set and not be blank." ) );
      throw ve;
    }
  }

  /**
   * Returns the author, when the loader filled it in, else null.
   */
  public User getUser()
  {
    return (User) _bbAttributes.getBbObject( "User" );
  }

  public void setUser( User user )
  {
    _bbAttributes.setBbObject( "User", user );
  }

  /**
   * The states of a message.
   */
  public static final class MessageLifecycle extends BbEnum
  {
    private static final long serialVersionUID = 8021466734103285061L;

    public static final MessageLifecycle DRAFT = new MessageLifecycle( "DRAFT" );
    public static final MessageLifecycle PUBLISHED = new MessageLifecycle( "PUBLISHED" );
    public static final MessageLifecycle UNAVAILABLE = new MessageLifecycle( "UNAVAILABLE" );
    public static final MessageLifecycle HIDDEN = new MessageLifecycle( "HIDDEN" );
    public static final MessageLifecycle MODQUEUE = new MessageLifecycle( "MODQUEUE" );
    public static final MessageLifecycle REJECTED = new MessageLifecycle( "REJECTED" );
    public static final MessageLifecycle REJECTED_EXPLANATION = new MessageLifecycle( "REJECTED_EXPLANATION" );
    public static final MessageLifecycle DELETED = new MessageLifecycle( "DELETED" );
    /**
     * The constructor applies this default, so a new post is PUBLISHED unless a caller sets
     * another state.
     */
    public static final MessageLifecycle DEFAULT = (MessageLifecycle) defineDefault( PUBLISHED );

    private MessageLifecycle( String fieldName )
    {
      super( fieldName );
    }

    public static MessageLifecycle[] getValues()
    {
      return (MessageLifecycle[]) getValues( MessageLifecycle.class );
    }
  }

  /**
   * The columns of msg_main that message counts can be grouped by.
   */
  public enum MessageGroupCriteria
  {
    /**
     * Each constant carries the msg_main column used for grouping. Editing a column name here
     * changes the grouping for every caller of that constant.
     */
    Forum( "forummain_pk1" ), Thread( "thread_pk1" ), Parent( "msgmain_pk1" );

    private final String _groupByColumnOnMsgMain;

    private MessageGroupCriteria( String groupByColumnOnMsgMain )
    {
      _groupByColumnOnMsgMain = groupByColumnOnMsgMain;
    }

    public String getGroupByColumnOnMsgMain()
    {
      return _groupByColumnOnMsgMain;
    }

    /**
     * Whether the value is an id of what the column refers to: a forum for Forum, a post for
     * Thread and Parent.
     */
    public boolean validateGroupByColumnValueOnMsgMain( Id value )
    {
      // A null id is never a valid group value.
      if ( null == value )
      {
        return false;
      }
      // The package-qualified name is needed because inside this enum, Forum means the constant,
      // not the Forum class.
      DataType expected = ( this == Forum ) ? blackboard.data.discussionboard.Forum.DATA_TYPE : Message.DATA_TYPE;
      // Only the data type is compared, so an id of the right type passes whether or not its row
      // exists.
      return expected.equals( value.getDataType() );
    }
  }
}
