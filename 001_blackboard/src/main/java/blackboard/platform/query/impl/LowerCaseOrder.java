package blackboard.platform.query.impl;

/**
 * Orders on lower(column) for case-insensitive sorting, giving e.g. "lower(c) ASC" for each mapped
 * column.
 */
public class LowerCaseOrder extends SimpleOrder {

    public LowerCaseOrder(String alias, String name, String op) {
        super(alias, name, op);
    }

    /**
     * Modifies the column name by wrapping it in lower()
     *
     * @param column column name
     * @return column name wrapped in lower()
     */
    @Override
    protected String getModifiedColumn(String column) {
        return "lower(" + column + ")";
    }
}
