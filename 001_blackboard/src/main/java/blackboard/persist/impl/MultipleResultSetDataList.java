/*
 * Chains several result-set lists so callers can iterate over them as one, and closes them
 * together. Random access and size are unsupported, so only iteration, emptiness checks and type
 * queries work.
 */
package blackboard.persist.impl;

import blackboard.persist.DataList;

import java.util.Iterator;
import java.util.List;

public class MultipleResultSetDataList<E> extends ResultSetDataList<E> {

    List<ResultSetDataList<E>> _lists;

    public MultipleResultSetDataList(List<ResultSetDataList<E>> datalists) {
        if (datalists == null)
            throw new NullPointerException("datalists must not be null");
        _lists = datalists;
    }

    @Override
    public E get(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getResultSetType() {
        // Reports the first list's type; an empty list of lists makes List.get(0) throw
        // IndexOutOfBoundsException.
        return _lists.get(0).getResultSetType();
    }

    @Override
    public int getStatementResultSetType() {
        return _lists.get(0).getStatementResultSetType();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        // Non-empty as soon as any list has rows, and true for zero lists.
        for (DataList<E> datalist : _lists) {
            if (!datalist.isEmpty())
                return false;
        }
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return new ResultSetDataListIterator<E>(_lists);
    }

    @Override
    public void close() {
        // Closes every list in order.
        for (DataList<E> datalist : _lists) {
            datalist.close();
        }
    }

}
