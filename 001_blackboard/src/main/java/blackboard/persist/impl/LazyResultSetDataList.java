/*
 * Result-set list that defers initRst until a read needs rows, then runs it only once.
 */
package blackboard.persist.impl;

import java.sql.ResultSet;
import java.util.Iterator;

/**
 * Lazy load Query results
 */
public class LazyResultSetDataList<E> extends ResultSetDataList<E> {
    private boolean _initialized = false;

    public LazyResultSetDataList(DataListSelectQuery<E> query) {
        if (query == null) {
            throw new NullPointerException("DataListSelectQuery must not be null");
        }
        this._query = query;
        // Only the query and unmarshaller are stored here; no result set is touched until a read
        // method calls initRst.
        this._unmarshaller = query.getUnmarshaller();
    }

    @Override
    protected void initRst() {
        // The flag keeps repeated reads from initializing the result set again.
        if (!_initialized) {
            super.initRst();
            _initialized = true;
        }
    }

    /**
     * Get the underlying ResultSet
     *
     * @return ResultSet
     */
    @Override
    protected ResultSet getResultSet() {
        initRst();
        return super.getResultSet();
    }

    @Override
    public E get(int index) {
        initRst();
        return super.get(index);
    }

    @Override
    public int getResultSetType() {
        initRst();
        return super.getResultSetType();
    }

    @Override
    public int getStatementResultSetType() {
        initRst();
        return super.getStatementResultSetType();
    }

    @Override
    public int size() {
        initRst();
        return super.size();
    }

    @Override
    public boolean isEmpty() {
        initRst();
        return super.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        // Unlike the other reads, this does not call initRst itself.
        return new ResultSetDataListIterator<E>(this);
    }
}
