/*
 * Registers, once at class load, how ObserverAssociation attributes map onto observer_user: pk1 is
 * read back as the id, observer_pk1 and users_pk1 hold User ids, and row_status holds an integer.
 * The names and columns match the ObserverAssociationDbMap in blackboard.persist.user.impl, so the
 * two stay in step only if a table change is made in both.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link ObserverAssociation} onto observer_user: the observer (observer_pk1) observes the user
 * (users_pk1).
 */
public class ObserverAssociationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( ObserverAssociation.class, "observer_user" );

  static
  {
    MAP.addMapping( new IdMapping( "id", ObserverAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new IdMapping( "ObserverId", User.DATA_TYPE, "observer_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "UsersId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Spelled rowStatus to match the key that ObserverAssociation's constructor sets, unlike the
    // RowStatus used by the user maps.
    MAP.addMapping( new IntegerMapping( "rowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
