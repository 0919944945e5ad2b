/*
 * Reads and deletes domain admin rows through one shared DAO instance that is built lazily.
 * getUserDomainAdmins runs a hand-written SQL join of system_roles, domain_admin and domain for
 * one user. It keeps only domains whose manual flag matches the argument, and unmarshals each row
 * into a domain id, a role id and a nested system role. getAdministeredDomainCount counts that
 * user's rows under the alias "da". deleteByDomainIdAndUserId runs a delete procedure keyed by
 * both ids.
 */
package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.persist.impl.SystemRoleDbMap;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

public class DomainAdminDAO extends SimpleDAO<DomainAdmin>
{
	/**
	 * Suppliers.memoize builds the DAO on the first get() call and returns that same instance on
	 * every later call.
	 */
	@SuppressWarnings("unchecked")
  private static final Supplier<DomainAdminDAO> DAO_SUPPLIER =
  Suppliers.memoize( () -> new DomainAdminDAO( DomainAdmin.class, DomainAdminDbMap.MAP, Optional.absent() ) );

	public static DomainAdminDAO get( )
	{
	  return DAO_SUPPLIER.get();
	}

	public DomainAdminDAO( Class <DomainAdmin> cls, DbObjectMap map, Optional<String> mapLabel )
	{
		super(cls, map, mapLabel);
	}

  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean isManual)
  {
    UserDomainAdminsQuery query = new UserDomainAdminsQuery(userId, isManual);
    query.setCacheable(true);
    return this.getDAOSupport().loadList(query);
  }

  /**
   * Get the number of domains which the user has the administrative role in.
   * @param userId User id
   * @return The number of domains which the user has the administrative role in.
   * @throws PersistenceException
   */
  public int getAdministeredDomainCount(Id userId) throws PersistenceException
  {
    // The "da" alias names the domain_admin table for this count; the criteria below add a userId
    // equality to it.
    SimpleCountQuery query = new SimpleCountQuery(getDAOSupport().getMap(), "da");
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("userId", userId));
    query.setCacheable(true);

    Integer result = this.getDAOSupport().loadResult(query, Integer.class);
    return result.intValue();
  }


  /**
   * Delete the domain admin record by the domain id and the user id
   * @param domainId The id of the domain
   * @param userId The user id
   */
  public void deleteByDomainIdAndUserId(Id domainId, Id userId)
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(DomainAdminDbMap.MAP);
    query.addParameter("domainId", domainId);
    query.addParameter("userId", userId);
    getDAOSupport().delete(query);
  }


	private static class UserDomainAdminsQuery extends UnmarshallSelectQuery
	{

    /**
     * Only these two fields of the full map are unmarshalled, matching the domain and role columns
     * the SQL below selects.
     */
    private final String[] daFields = new String[]{"domainId", "roleId"};
    private final DbObjectMap daMap = new FilteredDbObjectMap(DomainAdminDbMap.MAP, this.daFields);

		private final Id _userId;
		private final boolean _isManual;

		UserDomainAdminsQuery(Id userId, boolean isManual)
		{
			_userId = userId;
			_isManual = isManual;
		}

		protected DbUnmarshaller createUnmarshaller()
		{
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(daMap);
			// The "sr" alias must match the one passed to getSelectColumnListSql and used in the
			// from clause, or the nested system role columns would not line up.
			um.addNestedMapping("systemRole", SystemRoleDbMap.MAP, "sr");
			return um;
		}

		@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
		                    justification="Strings come from our internal framework")
		protected Statement prepareStatement(Connection con)
		    throws SQLException
		{
			StringBuilder sql = new StringBuilder();

			sql.append("select da.pk1, da.domain_pk1, da.system_role,");
      sql.append(SystemRoleDbMap.MAP.getSelectColumnListSql("sr"));
      // The join condition is split across two appends: sr.system_role = da.system_role.
      sql.append(" from system_roles sr, domain_admin da, domain d where sr.system_role = ");
      sql.append(" da.system_role and da.user_pk1 = ? ");
      sql.append(" and da.domain_pk1=d.pk1 ");
			// Each call selects only one kind of domain: manual_ind 'Y' when isManual is true, 'N'
			// otherwise.
			if (this._isManual)
				sql.append(" and d.manual_ind='Y' ");
			else {
				sql.append(" and d.manual_ind='N' ");
			}
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The user id binds the only placeholder, at index 1.
      Bb5Util.setId(stmt, 1, this._userId);

			return stmt;
		}

		public boolean equals(Object obj)
		{
			if ((obj instanceof UserDomainAdminsQuery)) {
				UserDomainAdminsQuery query = (UserDomainAdminsQuery)obj;
				// Two queries are equal when both the user id and the manual flag match, and
				// hashCode uses the same two values to stay consistent.
				return (Objects.equals(this._userId, query._userId)) &&
				       (Objects.equals(Boolean.valueOf(this._isManual), Boolean.valueOf(query._isManual)));
			}
			return false;
		}

		public int hashCode()
		{
			return Objects.hash(_userId, _isManual);
		}
	    
	    public boolean hasUniqueIdentity()
	    {
	        return true;
	    }
	}
}
