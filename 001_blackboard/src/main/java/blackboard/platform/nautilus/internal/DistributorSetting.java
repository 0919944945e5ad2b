package blackboard.platform.nautilus.internal;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A user's setting for one notification distributor (e-mail, SMS, ...), identified by the
 * distributor's name and the user.
 */
public class DistributorSetting implements Identifiable
{
  /**
   * One shared DataType for every setting, which getDataType returns.
   */
  public static final DataType DATA_TYPE = new DataType(DistributorSetting.class);

  /**
   * Stays UNSET_ID until setId is called.
   */
  private Id _id = Id.UNSET_ID;
  private String _distributor;
  private Id _userId;

  public DistributorSetting(String distributor, Id userId)
  {
    _distributor = distributor;
    _userId = userId;
  }

  /**
   * Copies every field of the given setting.
   */
  public DistributorSetting(DistributorSetting other)
  {
    // The id is copied too, so the copy has the same identity as the original.
    _id = other._id;
    _distributor = other._distributor;
    _userId = other._userId;
  }

  @Override
  public Id getId()
  {
    return _id;
  }

  @Override
  public void setId(Id id)
  {
    _id = id;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return the distributor's name
   */
  public String getDistributor()
  {
    return _distributor;
  }

  public Id getUserId()
  {
    return _userId;
  }
}
