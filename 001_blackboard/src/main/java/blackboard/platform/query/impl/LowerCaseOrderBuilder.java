/*
 * Builds orderings that sort on the lower-cased column, ascending or descending, using the alias
 * kept by SimpleOrderBuilder.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;

public class LowerCaseOrderBuilder extends SimpleOrderBuilder {

    public LowerCaseOrderBuilder(String alias) {
        super(alias);
    }

    @Override
    public Order ascending(String name) {
        return new LowerCaseOrder(getAlias(), name, "ASC");
    }

    @Override
    public Order descending(String name) {
        return new LowerCaseOrder(getAlias(), name, "DESC");
    }
}
