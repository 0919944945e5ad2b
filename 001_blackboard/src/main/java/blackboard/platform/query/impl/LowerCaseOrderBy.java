/*
 * An order-by whose builders produce case-insensitive orderings. Only the first alias given is
 * used, and an absent or empty alias list gives a null alias.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.QueryContext;

public class LowerCaseOrderBy extends SimpleOrderBy {

    public LowerCaseOrderBy(final QueryContext context) {
        super(context);
    }

    @Override
    public LowerCaseOrderBuilder createBuilder(String... alias) {
        return new LowerCaseOrderBuilder(alias == null || alias.length == 0 ? null : alias[0]);
    }
}
