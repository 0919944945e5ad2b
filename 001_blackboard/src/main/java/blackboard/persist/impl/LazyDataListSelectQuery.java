/*
 * Select query whose result list is a lazy view: the query runs on the stored connection the first
 * time its result set is asked for, not when results are requested. That connection must stay open
 * until then.
 */
package blackboard.persist.impl;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.DataList;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class LazyDataListSelectQuery<X> extends DataListSelectQuery<X> {
    private Connection _con = null;

    public LazyDataListSelectQuery(DbObjectMapUnmarshaller unmarshaller, Connection con) {
        super(unmarshaller);
        _con = con;
    }

    public LazyDataListSelectQuery(DbBbObjectMapUnmarshaller unmarshaller, String strName, DbObjectMap map, String strTableAlias, Connection con) {
        super(unmarshaller, strName, map, strTableAlias);
        _con = con;
    }

    @Override
    public DataList<X> getResults() {
        if (_datalist == null) {
            // Created once and reused; it reads rows back through this query's getRst.
            _datalist = new LazyResultSetDataList<X>(this);
        }

        return _datalist;
    }

    /**
     * Lazy load result set: runs the query on first access.
     *
     * @return the result set
     */
    @Override
    public ResultSet getRst() {
        ResultSet rst = super.getRst();

        // A null result set means the query has not run yet. Checked failures are rethrown
        // unchecked, which callers of getRst must expect.
        if (rst == null) {
            try {
                super.executeQuery(_con);
            } catch (SQLException | ConnectionNotAvailableException | PersistenceException e) {
                throw new RuntimeException("Unable to lazy load result set", e);
            }
            rst = super.getRst();
        }

        return rst;
    }
}
