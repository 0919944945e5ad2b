package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.NullRefersTo;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.data.user.User;

import java.util.Calendar;

/**
 * A request that an IP filter turned away: who tried, from which address, when, and for which
 * object (column name and reference id).
 * Stored in ip_filter_block.
 */
@Table("ip_filter_block")
public class IpFilterBlock extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(IpFilterBlock.class);

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  /**
   * This field has no column, so it is not stored. The DAO fills it when loading blocks.
   */
  private String _formattedUserName;
  @Column("ip_address")
  private String _ipAddress;
  @Column("column_name")
  private String _columnName;
  @Column("ref_pk1")
  @NullRefersTo
  private Id _refId;
  /**
   * The same value backs both getBlockDate and getDateCreated.
   */
  @Column("dtcreated")
  private Calendar _blockDate;
  /**
   * This field is not stored. It is 1 for each row as loaded, and callers that merge rows raise
   * it.
   */
  private int _numBlocksForUser = 1;

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  /**
   * @return the user's name as shown to administrators
   */
  public String getFormattedUserName()
  {
    return _formattedUserName;
  }

  public void setFormattedUserName(String formattedUserName)
  {
    _formattedUserName = formattedUserName;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress(String ipAddress)
  {
    _ipAddress = ipAddress;
  }

  public String getColumnName()
  {
    return _columnName;
  }

  public void setColumnName(String columnName)
  {
    _columnName = columnName;
  }

  public Id getRefId()
  {
    return _refId;
  }

  public void setRefId(Id refId)
  {
    _refId = refId;
  }

  public Calendar getBlockDate()
  {
    return _blockDate;
  }

  public void setBlockDate(Calendar blockDate)
  {
    _blockDate = blockDate;
  }

  /**
   * @return when the block was recorded (the block date)
   */
  public Calendar getDateCreated()
  {
    // This returns the same field as getBlockDate, so setBlockDate changes both.
    return _blockDate;
  }

  /**
   * @return how many blocks of the same user and address this entry stands for
   */
  public int getNumBlocksForUser()
  {
    return _numBlocksForUser;
  }

  public void setNumBlocksForUser(int numBlocksForUser)
  {
    _numBlocksForUser = numBlocksForUser;
  }
}
