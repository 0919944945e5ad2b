package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.math.BigDecimal;

/**
 * The <code>MessageStatus</code> class is a persistdb data bean representing the
 * properties of an ancestor of messages.
 */
@PublicAPI
@Prerelease
public class MessageStatus extends BbObject
{
  /**
   * Changing this value makes previously serialized MessageStatus instances fail to deserialize.
   */
  private static final long serialVersionUID = -6448224325778520966L;

  /**
   * DataType for this <code>MessageStatus</code> class
   */
  public static final DataType DATA_TYPE = new DataType(MessageStatus.class);

  /**
   * Every instance reports the single class-wide DATA_TYPE, so all statuses share one persistence
   * type.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Default constructor
   */
  public MessageStatus()
  {
    // -1 marks "not set". getAncestorObject treats an ancestor of -1 as having no ancestor.
    _bbAttributes.setInteger(MessageStatusDef.ANCESTOR, -1);
    _bbAttributes.setInteger(MessageStatusDef.ANCESTOR_DISTANCE, -1);
    _bbAttributes.setInteger(MessageStatusDef.PARENT_POSITION, -1);
    _bbAttributes.setBoolean(MessageStatusDef.READ_IND, false);
    _bbAttributes.setBoolean(MessageStatusDef.ATTACHMENT_IND, false);
    _bbAttributes.setBoolean(MessageStatusDef.IMPORTANT_IND, false);
    _bbAttributes.setBoolean(MessageStatusDef.SUBSCRIBED_IND, false);
    _bbAttributes.setString(MessageStatusDef.TOPIC, "");
    // The child and view counts start at -1, not 0. Their getters map only null to 0, so a fresh
    // instance reports -1 until a real count is set.
    _bbAttributes.setInteger(MessageStatusDef.NUMBER_OF_CHILDREN, -1);
    _bbAttributes.setInteger(MessageStatusDef.NUMBER_OF_CHILDREN_NODRAFT, -1);
    _bbAttributes.setInteger(MessageStatusDef.TOTAL_VIEWS, -1);
    _bbAttributes.setBigDecimal(MessageStatusDef.AVERAGE_RATING, BigDecimal.ZERO);
    // The aggregate counts start at 0, so the derived unread counts of a fresh instance are 0 (or
    // 1 with self counted).
    _bbAttributes.setInteger(MessageStatusDef.TOTAL_COUNT, 0);
    _bbAttributes.setInteger(MessageStatusDef.READ_COUNT, 0);
    _bbAttributes.setInteger(MessageStatusDef.UNREAD_REPLIES_TO_ME_COUNT, 0);

  }

  /**
   * Get the primary key of the ancestor message
   *
   * @return The primary key of the ancestor message
   */
  public Integer getAncestorPK()
  {
    return _bbAttributes.getInteger(MessageStatusDef.ANCESTOR);
  }

  /**
   * Set the primary key of the ancestor message
   *
   * @param pk ancestor primary key
   */
  public void setAncestorPK(Integer pk)
  {
    _bbAttributes.setInteger(MessageStatusDef.ANCESTOR, pk);
  }

  /**
   * Retrieves the <code>Message</code> object that represents the ancestor message in this statuses conversation.
   * null is returned if there is no ancestor or it cannot be loaded
   */
  public Message getAncestorObject()
  {
    // The ancestor key is widened to long only because PkId.generateId takes it in that form.
    long ancestor_pk = getAncestorPK().intValue();

    // -1 is the sentinel stored by the constructor, so no load is attempted for an unset ancestor.
    if (ancestor_pk == -1)
    {
      return null;
    }

    try
    {
      Id id = PkId.generateId(Message.DATA_TYPE, ancestor_pk);
      MessageManagerImpl messageMgrImpl = new MessageManagerImpl();

      return messageMgrImpl.loadById(id);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Get whether the associated message has been read by the user.
   *
   * @return true if the location has been viewed by the user
   */
  public boolean getIsRead()
  {
    return _bbAttributes.getBoolean(MessageStatusDef.READ_IND);
  }

  /**
   * Set whether the associated message has been read by the user.
   *
   * @param read true if the message has been read
   */
  public void setIsRead(boolean read)
  {
    _bbAttributes.setBoolean(MessageStatusDef.READ_IND, read);
  }

  /**
   * Gets whether the statuses user has flagged this message
   *
   * @return true if the message has been flagged
   */
  public boolean getIsFlagged()
  {
    return _bbAttributes.getBoolean(MessageStatusDef.IMPORTANT_IND);
  }

  /**
   * Sets whether the statuses user has flagged this message
   *
   * @param flagged true if the message is flagged
   */
  public void setIsFlagged(boolean flagged)
  {
    _bbAttributes.setBoolean(MessageStatusDef.IMPORTANT_IND, flagged);
  }

  /**
   * Get whether there is an attachment for the location associated with this message status
   *
   * @return true if there are one or more attachments
   */
  public boolean getHasAttachment()
  {
    return _bbAttributes.getBoolean(MessageStatusDef.ATTACHMENT_IND);
  }

  /**
   * Set whether there is an attachment for the location associated with this message status
   *
   * @param hasAttachment true if there are one or more attachments
   */
  public void setHasAttachment(boolean hasAttachment)
  {
    _bbAttributes.setBoolean(MessageStatusDef.ATTACHMENT_IND, hasAttachment);
  }

  /**
   * Get whether there is a subscription to the location associated with this status.
   *
   * @return True if there is a subscription for the location associated with this status
   */
  public boolean getHasSubscription()
  {
    return _bbAttributes.getBoolean(MessageStatusDef.SUBSCRIBED_IND);
  }

  /**
   * Set whether there is a subscription to the location associated with this status.
   *
   * @param hasSubscription true if there is a subscription
   */
  public void setHasSubscription(boolean hasSubscription)
  {
    _bbAttributes.setBoolean(MessageStatusDef.SUBSCRIBED_IND, hasSubscription);
  }

  /**
   * Get the parent position
   *
   * @return parent position
   */
  public Integer getParentPosition()
  {
    return _bbAttributes.getInteger(MessageStatusDef.PARENT_POSITION);
  }

  /**
   * Set the parent position
   *
   * @param position parent position
   */
  public void setParentPosition(Integer position)
  {
    _bbAttributes.setInteger(MessageStatusDef.PARENT_POSITION, position);
  }

  /**
   * Get the ancestor distance
   *
   * @return ancestor distance
   */
  public Integer getAncestorDistance()
  {
    return _bbAttributes.getInteger(MessageStatusDef.ANCESTOR_DISTANCE);
  }

  /**
   * Set the ancestor distance
   *
   * @param distance ancestor distance
   */
  public void setAncestorDistance(Integer distance)
  {
    _bbAttributes.setInteger(MessageStatusDef.ANCESTOR_DISTANCE, distance);
  }

  /**
   * Sets topic
   *
   * @param topic Topic
   */
  public void setTopic(String topic)
  {
    _bbAttributes.setString(MessageStatusDef.TOPIC, topic);
  }

  /**
   * Get topic
   *
   * @return topic
   */
  public String getTopic()
  {
    return _bbAttributes.getString(MessageStatusDef.TOPIC);
  }

  /**
   * Get the number of children
   * @return the number of children
   */
  public int getNumberOfChildren()
  {

    Integer result = _bbAttributes.getInteger(MessageStatusDef.NUMBER_OF_CHILDREN);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }

  /**
   * Set the number of children
   * @param count the number of children
   */
  public void setNumberOfChildren(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.NUMBER_OF_CHILDREN, count);
  }

  /**
   * Get the number of read children
   * @return the number of read children
   */
  public int getNumberOfReadChildren()
  {

    // NUMBER_OF_READ_CHILDREN is not set by the constructor, so this returns 0 until a value is
    // stored.
    Integer result = _bbAttributes.getInteger(MessageStatusDef.NUMBER_OF_READ_CHILDREN);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }

  /**
   * Set the number of read children
   * @param numberOfReadChildren the number of read children
   */
  public void setNumberOfReadChildren(Integer numberOfReadChildren)
  {
    _bbAttributes.setInteger(MessageStatusDef.NUMBER_OF_READ_CHILDREN, numberOfReadChildren);
  }

  /**
   * Get the number of children that are not drafts
   * @return the number of children that are not drafts
   */
  public int getNumberOfChildrenNoDraft()
  {

    Integer result = _bbAttributes.getInteger(MessageStatusDef.NUMBER_OF_CHILDREN_NODRAFT);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }

  /**
   * Set the number of children that are not drafts
   * @param count the number of children that are not drafts
   */
  public void setNumberOfChildrenNoDraft(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.NUMBER_OF_CHILDREN_NODRAFT, count);
  }

  /**
   * Get the number of times this has been viewed by other users
   * @return the number of total views by other users
   */
  public int getTotalViews()
  {

    Integer result = _bbAttributes.getInteger(MessageStatusDef.TOTAL_VIEWS);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }


  /**
   * Set the number of times this has been viewed by other users
   * @param count the number of times this has been viewed
   */
  public void setTotalViews(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.TOTAL_VIEWS, count);
  }

  /**
   * Get the average rating
   * 
   * @return the average rating
   */
  @Deprecated
  public float getAverageRating()
  {
    // This legacy float view reads the same AVERAGE_RATING attribute as getAverageRatingBD and may
    // lose decimal precision.
    Float result = _bbAttributes.getFloat(MessageStatusDef.AVERAGE_RATING);
    
    if (null == result)
    {
      return 0f;
    }

    return result.floatValue();
  }
  
  public BigDecimal getAverageRatingBD() {
    BigDecimal result = _bbAttributes.getBigDecimal(MessageStatusDef.AVERAGE_RATING);
    if (null == result) {
      return BigDecimal.ZERO;
    }
    return result;
    
  }

  /**
   * Set the average rating
   * @param rating average rating
   */
  @Deprecated
  public void setAverageRating(float rating)
  {
    // This writes the same attribute the BigDecimal accessors use.
    _bbAttributes.setDouble(MessageStatusDef.AVERAGE_RATING, rating);
  }
  
  public void setAverageRatingBD(BigDecimal rating) {
    _bbAttributes.setBigDecimal(MessageStatusDef.AVERAGE_RATING, rating);
  }
  
  /**
   * Returns the average rating rounded to a whole number; a null rating gives 0.
   */
  public int getRoundedAverageRating() {
    BigDecimal result = _bbAttributes.getBigDecimal(MessageStatusDef.AVERAGE_RATING);
    if (null == result) {
      return 0;
    }
    BigDecimal avg = result;
    BigDecimal deTax = avg;
    // HALF_UP rounds ties away from zero. For example, 3.5 gives 4, 3.49 gives 3 and 2.5 gives 3.
    return deTax.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
  }
  
  /**
   * Get the total count of this message and all it's children
   * @return the total count of this message and all it's children
   */
  public int getTotalCount()
  {
    Integer result = _bbAttributes.getInteger(MessageStatusDef.TOTAL_COUNT);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }

  /**
   * Get the total count of this message and all it's children including itself
   * @return the total count of this message and all it's children and itself
   */
  public int getTotalCountInclSelf()
  {
    // TOTAL_COUNT excludes this message, so one is added. For example, a stored 10 gives 11.
    return getTotalCount() + 1;
  }

  /**
   * Set the total count of this message and all it's children
   *
   * @param count the total count of this message and all it's children
   */
  public void setTotalCount(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.TOTAL_COUNT, count);
  }

  /**
   * Get the count of this message and all it's children that have been read
   * @return the total count of this message and all it's children that have been read
   */
  public int getReadCount()
  {
    Integer result = _bbAttributes.getInteger(MessageStatusDef.READ_COUNT);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }

  /**
   * Get the total count of this message and all it's children that have been 
   * read including itself if it is read
   * @return the total count of this message and all it's children that have been
   * read including itself if it is read
   */
  public int getReadCountInclSelf()
  {
    // READ_COUNT excludes this message, so it adds one only when this message itself is read.
    if (this.getIsRead())
    {
      return getReadCount() + 1;
    }
    return getReadCount();
  }

  /**
   * Sets the count of this message and all it's children that is read
   *
   * @param count the count of this message and all it's children that is read
   */
  public void setReadCount(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.READ_COUNT, count);
  }

  /**
   *
   * @return the number unread replies to the ancestor
   */
  public int getUnreadChildrenCount()
  {
    // Both counts exclude this message. For example, a total of 10 with 7 read gives 3 unread
    // replies.
    return getTotalCount() - getReadCount();
  }

  /**
   * 
   * @return the number of unread messages including the ancestor and descendants
   */
  public int getUnreadCountOfSelfAndChildren()
  {
    // Both sides include this message. For example, a total of 10 with 7 read children and this
    // message unread gives 11 - 7 = 4; if this message is read, 11 - 8 = 3.
    return getTotalCountInclSelf() - getReadCountInclSelf();
  }

  /**
   * Sets the number unread replies to the current user
   * @param count the number unread replies to the current user
   */
  public void setUnreadRepliesToMeCount(int count)
  {
    _bbAttributes.setInteger(MessageStatusDef.UNREAD_REPLIES_TO_ME_COUNT, count);
  }

  /**
   *
   * @return the number unread replies to the current user
   */
  public int getUnreadRepliesToMeCount()
  {
    Integer result = _bbAttributes.getInteger(MessageStatusDef.UNREAD_REPLIES_TO_ME_COUNT);
    if (null == result)
    {
      return 0;
    }

    return result.intValue();
  }
}
