package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DataListSelectQuery<X> extends Query
{
    private ResultSet _rst = null;
    protected DataList<X> _datalist = null;
    protected DbObjectMapUnmarshaller _unmarshaller;
    
    public static final int DEFAULT_STATEMENT_FETCH_SIZE = 128;

    /**
     * Instead of using the DbBbObjectMapUnmarshaller, you can use a custom 
     * DbObjectMapUnmarshaller.
     */
    public DataListSelectQuery(DbObjectMapUnmarshaller unmarshaller) 
    {
        setUnmarshaller(unmarshaller);
    }
    
    /**
     * Not everyone has custom unmarshallers.  Some folks just want it straight.
     */
    public DataListSelectQuery(DbBbObjectMapUnmarshaller unmarshaller,
        String strName, DbObjectMap map, String strTableAlias) 
    {    
        // The nested mapping is added to the caller's unmarshaller, so sharing one unmarshaller
        // between queries adds the mapping to each.
        unmarshaller.addNestedMapping(strName, map, strTableAlias);
        setUnmarshaller(unmarshaller);
    }
    
    public ResultSet getRst()
    {
        return _rst;
    }
    public DbObjectMapUnmarshaller getUnmarshaller() 
    {
        return _unmarshaller;
    }
    public void setUnmarshaller(DbObjectMapUnmarshaller unmarshaller) 
    {
        if (unmarshaller == null) {
            throw new IllegalArgumentException("DbObjectMapUnmarshaller "
                + "cannot be null");
        }
        _unmarshaller = unmarshaller;
    }
    
    /**
     * Returns the DataList which is populated with the results of executing
     * of this lazy query.
     * 
     * @return      The authoritative DataList for the results of this Query
     */
    public DataList<X> getResults()
    {
        return _datalist;
    }

    /**
     * After a DataList has been created, calling close() will have no effect.
     * Otherwise closes the result set and the query.
     */
    public void close() 
    {
        // Once a DataList exists it owns the result set and query, so closing here would cut off
        // lazy reads.
        if(_datalist == null) 
        {
            DbUtil.close(_rst);
            super.close();
        }   
    }
    
    @Override
    protected void doExecute(Connection con) throws SQLException 
    {
        
        // Make sure the statement has a datalist fetch size
        PreparedStatement pstmt = (PreparedStatement) getStatementHandle();
        // A fetch size of 0 means the driver default, so a size set by the caller is kept and only
        // the unset case gets 128.
        if(pstmt.getFetchSize() == 0)
        {
            pstmt.setFetchSize(DEFAULT_STATEMENT_FETCH_SIZE);
        }
        
        _rst = pstmt.executeQuery();
        
        // The datalist is only initialized once
        if(_datalist == null)
        {
            _datalist = new ResultSetDataList<>(this);
        }
    }
}
