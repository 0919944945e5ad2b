/*
 * Extends the item-with-content query by putting a call to the database function
 * content_is_available, for the joined content row, in front of the select list as column
 * visibility. The function's one placeholder takes the search user's id, which must be bound
 * before any inherited parameters. If no user was set, the current context's user is used.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.PkId;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.query.BindIndex;

import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LoadGradableItemWithContentVisibilityQuery extends LoadGradableItemWithContentQuery
{
    private PkId _userId;

    public void setSearchUserId(PkId userId){
        _userId = userId;
    }

    /**
     * Falls back to the context user on first use and caches it in the field, so later calls reuse
     * that id.
     */
    public PkId getSearchUserId(){
        if(_userId == null){
            _userId = (PkId) ContextManagerFactory.getInstance().getContext().getUserId();
        }
        return _userId;
    }

    @Override
    public String getSqlQuery()
    {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new LinkedList<>();
        BbDatabase bbDatabase = getBbDatabase();
        DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        // Schema prefix plus dot when the database type needs one, otherwise empty.
        params.add(functions.requiresSchemaNameForUserFunctions()?
                       functions.getSchemaNameForUserFunctions() + ".":"");
        params.add("cc");
        params.addAll(Collections.nCopies(6, "cc"));
        params.add(functions.now());
        // Nine arguments fill the format: the prefix, seven "cc" aliases (one plus six) and the
        // database's now() expression; the single ? is the user id.
        sql.append(String.format("%scontent_is_available( %s.pk1, ?, %s.available_ind, %s.partially_visible_ind, %s.cnthndlr_handle, %s.web_url_host, %s.start_date, %s.end_date, %s)", params.toArray()));

        // Anchored at the start, so only the leading SELECT gets the visibility column inserted.
        return super.getSqlQuery().replaceFirst("^SELECT ", "SELECT " + sql.toString() + " visibility, ");
    }

    @Override
    public void bind(PreparedStatement stmt, BindIndex index)
        throws SQLException
    {
        // The user placeholder precedes all inherited placeholders, so binding must start at index
        // 1.
        Preconditions.checkArgument(index.getIndex() == 1);
        Bb5Util.setId(stmt, 1, getSearchUserId());
        index.increment();
        super.bind(stmt, index);
    }
}
