package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the observer associations of a primary user as {@link ObserverDTO}s: each user on the other
 * side of an observer_user row (an observee of the primary user, or an observer of it), with the
 * association's id and row status. Subclasses decide which user and association states are kept
 * through the three status criteria.
 */
public abstract class ObserverSimpleFindDTOQuery extends UnmarshallSelectQuery
{
  /** Table alias of observer_user. */
  public static final String ASSOCIATION_ALIAS = "oa";

  private final DbObjectMap _userMap;
  private final String _userAlias;
  private User _primaryUser;

  /**
   * @param map the map of the users table
   * @param alias the alias of the users table
   */
  public ObserverSimpleFindDTOQuery( DbObjectMap map, String alias )
  {
    // This constructor leaves the primary user null; setPrimaryUser must be called before the
    // query runs, or prepareStatement fails.
    _userMap = map;
    _userAlias = alias;
  }

  public ObserverSimpleFindDTOQuery( User primaryUser, DbObjectMap aDbObjectMap )
  {
    // The users table gets the default alias u.
    this( aDbObjectMap, "u" );
    _primaryUser = primaryUser;
  }

  public ObserverSimpleFindDTOQuery( User primaryUser )
  {
    this( primaryUser, UserDbMap.MAP );
  }

  public User getPrimaryUser()
  {
    return _primaryUser;
  }

  public void setPrimaryUser( User primaryUser )
  {
    _primaryUser = primaryUser;
  }

  /** @return true when the user is an observer */
  protected boolean isObserver( User user )
  {
    return ObserverUtil.isObserver( user );
  }

  /** @return true when the user may be observed */
  protected boolean canBeObservee( User user )
  {
    return ObserverUtil.canBeObservee( user );
  }

  /** The condition on the availability of the other user (alias of the users table). */
  protected abstract Criterion getUserIsAvailable( Criteria aCriteria, String aTableAlias );

  /** The condition on the row status of the other user (alias of the users table). */
  protected abstract Criterion getUserRowStatus( Criteria aCriteria, String aTableAlias );

  /** The condition on the row status of the association (alias of observer_user). */
  protected abstract Criterion getAssociationRowStatus( Criteria aCriteria, String aTableAlias );

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller( _userMap, _userAlias );
  }

  @Override
  public void addResult( Object dto )
  {
    super.addResult( dto );
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    // Stops before any SQL is built when the primary user has no saved id.
    _primaryUser.getId().assertIsSet();
    // Both aliases are registered so the criteria can resolve columns of either table.
    getQueryContext().registerMap( _userAlias, _userMap );
    getQueryContext().registerMap( ASSOCIATION_ALIAS, ObserverAssociationDbMap.MAP );
    Criteria criteria = getCriteria();
    // This list fixes the order: the WHERE text and the binding below both walk it, so
    // placeholders and values line up.
    List<Criterion> conditions = Arrays.asList( getUserIsAvailable( criteria, _userAlias ),
                                                getUserRowStatus( criteria, _userAlias ),
                                                getAssociationRowStatus( criteria, ASSOCIATION_ALIAS ) );

    String u = _userAlias;
    String oa = ASSOCIATION_ALIAS;
    StringBuilder sql = new StringBuilder( "SELECT " ).append( _userMap.getSelectColumnListSql( u ) );
    // Association columns get oa_ aliases so they cannot clash with user columns; processRow reads
    // them by these exact names.
    sql.append( ", " ).append( oa ).append( ".pk1 oa_pk1, " ).append( oa ).append( ".observer_pk1 oa_observer_pk1, " );
    sql.append( oa ).append( ".row_status oa_row_status" );
    sql.append( " FROM " ).append( _userMap.getTableName() ).append( ' ' ).append( u );
    sql.append( " JOIN observer_user " ).append( oa );
    // A row matches when u observes the primary user or the primary user observes u, so u is
    // always the other side.
    sql.append( " ON (" ).append( oa ).append( ".observer_pk1 = " ).append( u ).append( ".pk1 AND " ).append( oa )
        .append( ".users_pk1 = ?)" );
    sql.append( " OR (" ).append( oa ).append( ".users_pk1 = " ).append( u ).append( ".pk1 AND " ).append( oa )
        .append( ".observer_pk1 = ?)" );
    // The first condition opens WHERE; the rest are joined with AND.
    String glue = " WHERE ";
    for ( Criterion c : conditions )
    {
      sql.append( glue ).append( c.generateSql( criteria ) );
      glue = " AND ";
    }
    // Results come in user pk order; a user linked in both directions appears twice, once per
    // association.
    sql.append( " ORDER BY " ).append( u ).append( ".pk1" );

    PreparedStatement stmt = con.prepareStatement( sql.toString() );
    BindIndex index = new BindIndex();
    // The two ON placeholders come before any criterion's, so the primary id is bound twice first.
    Bb5Util.setId( stmt, index.getIndex(), _primaryUser.getId() );
    index.increment();
    Bb5Util.setId( stmt, index.getIndex(), _primaryUser.getId() );
    index.increment();
    for ( Criterion c : conditions )
    {
      c.bind( stmt, index, criteria );
    }
    return stmt;
  }

  @Override
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    DbUnmarshaller um = getUnmarshaller();
    if ( !_unmarshallerReady )
    {
      // The unmarshaller is set up once, from the first row's result set.
      um.init( getContainer(), rst );
      _unmarshallerReady = true;
    }
    User user = (User) um.unmarshall();
    Id associationId = Bb5Util.unmarshallId( rst, "oa_pk1", ObserverAssociation.DATA_TYPE, getContainer() );
    // With primary user 5, a row with observer_pk1 7 and users_pk1 5 yields user 7 as observer; a
    // row with observer_pk1 5 and users_pk1 9 yields user 9 as observee.
    Id observerId = Bb5Util.unmarshallId( rst, "oa_observer_pk1", User.DATA_TYPE, getContainer() );
    int rowStatus = rst.getInt( "oa_row_status" );
    // The other user is the observer of the association unless the primary user is.
    boolean otherIsObserver = user.getId().equals( observerId );
    addResult( new ObserverDTO( associationId, user, otherIsObserver, rowStatus ) );
  }

  private boolean _unmarshallerReady = false;
}
