/*
 * Reads, deletes and updates LTI tool configurations by tool proxy id or by BasicLTI domain
 * configuration id. loadAllWithCounts runs a named external query and uses a row handler to build
 * each configuration with its placement and usage counts attached. bulkUpdateStatus sets one
 * status on many configurations in a single update.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIToolConfig;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

public class LTIToolConfigDAO extends SimpleDAO<LTIToolConfig> {

	/**
	 * Factory and INSTANCE come from two separate constructor calls, so the factory and
	 * getInstance hand out two distinct objects.
	 */
	public static final IFactory<LTIToolConfigDAO> Factory = SingletonFactory.getFactory(new LTIToolConfigDAO());

	private static final LTIToolConfigDAO INSTANCE = new LTIToolConfigDAO();

	private LTIToolConfigDAO() {
		super(LTIToolConfig.class);
	}

	public static LTIToolConfigDAO getInstance() {
		return INSTANCE;
	}

	public void deleteByToolProxyId(Id toolProxyId) {
		SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
		query.addWhere("toolProxyId", toolProxyId);
		getDAOSupport().delete(query);
	}

	public LTIToolConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		query.addWhere("toolProxyId", toolProxyId);
		// The load returns a single configuration and declares KeyNotFoundException for the
		// not-found case.
		return getDAOSupport().load(query);
	}

	/**
	 * Loads a list LTIToolConfigs with their corresponding usage and placement 
	 * counts populated in the standard getters.
	 */
	public List<LTIToolConfig> loadAllWithCounts(){
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/lti_tool_config.loadAllWithCounts", getDAOSupport().getMap());
		// For each row, the unmarshaller fills the mapped columns into a config. The extra count
		// columns are then read by name, and since JDBC getInt returns 0 for SQL NULL, a null
		// count adds nothing. For example, usage_count 3 and usage_count_p 2 give a usage count of
		// 5.
		query.setRowHandler((q,rst)->{
			ExternalSelectQuery eQuery = (ExternalSelectQuery)q;
			DbUnmarshaller unmarshaller = eQuery.getUnmarshaller();
			LTIToolConfig config = (LTIToolConfig)unmarshaller.unmarshall();
			config.setPlacementCount(rst.getInt("placement_count"));
			//usage count is the sum of both usage count columns
			config.setUsageCount(rst.getInt("usage_count") + rst.getInt("usage_count_p"));
			
			return config;
		});
		
		return getDAOSupport().loadList(query);
	}

	

	public void bulkUpdateStatus(List<Id> ids, LTIToolConfig.Status status) {
		GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
		query.set("configStatus", status);
		Criteria crit = query.getCriteria();
		// All the listed ids go into one IN condition, so the whole list is updated by a single
		// statement.
		crit.add(crit.in("id", ids.toArray(new Object[ids.size()])));
		getDAOSupport().execute(query);
	}

	public List<LTIToolConfig> loadByBasicLTIDomainConfigId(Id basicLTIId) {
		SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
		// The basicLTIId argument is matched against the bltiDomainConfigId column.
		query.addWhere("bltiDomainConfigId", basicLTIId);
		return getDAOSupport().loadList(query);
	}

}
