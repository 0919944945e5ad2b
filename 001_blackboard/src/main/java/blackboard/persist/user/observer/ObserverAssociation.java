/*
 * Holds one observer link as a BbObject whose values live in _bbAttributes under the keys
 * ObserverId, UsersId and rowStatus. These are the same names that both ObserverAssociationDbMap
 * classes map to observer_user columns.
 */
package blackboard.persist.user.observer;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One row of observer_user: the observer (ObserverId) observes the user (UsersId).
 */
public class ObserverAssociation extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(ObserverAssociation.class);

  public ObserverAssociation()
  {
    // Both ids start as Id.UNSET_ID and the row status as 0, until the setters or a load replace
    // them.
    _bbAttributes.setId("ObserverId", Id.UNSET_ID);
    _bbAttributes.setId("UsersId", Id.UNSET_ID);
    _bbAttributes.setInteger("rowStatus", 0);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getObserverId()
  {
    return _bbAttributes.getSafeId("ObserverId");
  }

  public void setObserverId(Id observerId)
  {
    _bbAttributes.setId("ObserverId", observerId);
  }

  /** @return the observed user */
  public Id getUsersId()
  {
    return _bbAttributes.getSafeId("UsersId");
  }

  public void setUsersId(Id usersId)
  {
    _bbAttributes.setId("UsersId", usersId);
  }
}
