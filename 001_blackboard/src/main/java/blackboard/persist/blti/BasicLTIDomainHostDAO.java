/*
 * Reads and deletes domain-host records through one shared instance. Each method builds a select
 * or delete query on the mapped table, filtered by the owning domain configuration id or by domain
 * name, and passes it to the inherited DAO support to run.
 */
package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

public class BasicLTIDomainHostDAO extends SimpleDAO<BasicLTIDomainHost> {

	/**
	 * Created once when the class is initialized. Because the constructor is private, getInstance
	 * is the only way to reach this DAO.
	 */
	private static final BasicLTIDomainHostDAO INSTANCE = new BasicLTIDomainHostDAO();

	public static BasicLTIDomainHostDAO getInstance() {
		return INSTANCE;
	}

	private BasicLTIDomainHostDAO() {
		super(BasicLTIDomainHost.class);
	}

	/**
	 * Exposes the mapping so callers can build their own queries against the same table.
	 */
	public DbObjectMap getMap() {
		return getDAOSupport().getMap();
	}

	public List<BasicLTIDomainHost> loadByDomainConfigId(Id domainConfigId) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("domainConfigId", domainConfigId);
		return getDAOSupport().loadList(query);
	}

	public void deleteByDomainConfigId(Id domainConfigId) {
		SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
		query.addWhere("domainConfigId", domainConfigId);
		getDAOSupport().execute(query);
	}

	public List<BasicLTIDomainHost> loadByDomain(String domain) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		// This is an exact equality match on domainName, unlike the substring search on placement
		// names.
		query.addWhere("domainName", domain);
		return getDAOSupport().loadList(query);
	}
}
