/*
 * Finds the domains whose collection of a given type contains a given object, by joining domain
 * with domain_collection and selecting only the lightweight domain columns. prepareStatement binds
 * the object id and the type's mapped string to the two placeholders. Each row becomes a domain
 * through an unmarshaller built on the same map and alias. equals and hashCode identify a query by
 * exactly those two inputs.
 */
package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.platform.security.DomainCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

/**
 * Loads (through the lightweight domain map) the domains whose collection of the given type holds
 * an object (table domain_collection).
 */
class LoadObjectDomainsQuery extends UnmarshallSelectQuery
{
  private final Id _objectId;
  private final DomainCollection.Type _type;

  LoadObjectDomainsQuery(Id objectId, DomainCollection.Type type)
  {
    _objectId = objectId;
    _type = type;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // The alias "d" must match the one passed to getSelectColumnListSql in prepareStatement, so
    // the unmarshaller reads the same columns the select list names.
    return new DbBbObjectMapUnmarshaller(DomainDbMap.LIGHTWEIGHT_MAP, "d");
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException
  {
    String sql = "SELECT " + DomainDbMap.LIGHTWEIGHT_MAP.getSelectColumnListSql("d")
                 + " FROM domain d JOIN domain_collection dc ON dc.domain_pk1 = d.pk1"
                 + " WHERE dc.obj_pk1 = ? AND dc.coll_type = ?";
    PreparedStatement stmt = con.prepareStatement(sql);
    Bb5Util.setId(stmt, 1, _objectId);
    // The type is bound as the string EnumValueMappingHelper maps it to, which has to match the
    // values held in dc.coll_type for any row to join.
    stmt.setString(2, EnumValueMappingHelper.getMapping(_type));
    return stmt;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof LoadObjectDomainsQuery))
    {
      return false;
    }
    LoadObjectDomainsQuery other = (LoadObjectDomainsQuery) obj;
    // _type is compared by reference, and hashCode hashes the same two fields, so equal queries
    // also hash alike.
    return Objects.equals(_objectId, other._objectId) && _type == other._type;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_objectId, _type);
  }

  /**
   * Equal queries return equal results, so the results may be cached.
   */
  public boolean hasUniqueIdentity()
  {
    return true;
  }
}
