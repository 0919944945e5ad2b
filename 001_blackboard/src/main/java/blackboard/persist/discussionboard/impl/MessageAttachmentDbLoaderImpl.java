/*
 * Loads discussion-board message attachments through the MessageAttachmentDbMap column mapping, by
 * attachment id, by one or several parent message ids, or by forum. The overloads without a
 * Connection pass null to their Connection forms. Those forms build a SimpleSelectQuery on the map
 * and hand it to the inherited loadObject or loadList. The forum lookup has to join the message
 * table, so it uses a nested query class that writes its own SQL and binds the forum id as its
 * only parameter.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class MessageAttachmentDbLoaderImpl extends NewBaseDbLoader<MessageAttachment> implements
        MessageAttachmentDbLoader {

    public final MessageAttachment loadById(Id id) throws KeyNotFoundException, PersistenceException {
        return loadById(id, null);
    }

    public final MessageAttachment loadById(Id id, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(MessageAttachmentDbMap.MAP);
        query.addWhere("id", id);

        // Uses loadObject, so the query is expected to match a single attachment row.
        return super.loadObject(query, con);
    }

    public final MessageAttachment loadByMessageId(Id messageId) throws KeyNotFoundException,
            PersistenceException {
        return loadByMessageId(messageId, null);
    }

    public List<MessageAttachment> loadByMessageIds(Id[] messageIds)
            throws KeyNotFoundException, PersistenceException {
        // ArrayUtils.isEmpty is true for both null and zero-length arrays, so either returns an
        // immutable empty list without building a query.
        if (ArrayUtils.isEmpty(messageIds)) return Collections.emptyList();

        SimpleSelectQuery query = new SimpleSelectQuery(MessageAttachmentDbMap.MAP);
        Criteria c = query.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        // The cast to Object[] hands the ids over as the list of IN values, giving one query for
        // all messages.
        c.add(cb.in("ParentMsgId", (Object[]) messageIds));
        
        // This loader has no Connection overload, so it always passes null.
        return super.loadList(query, null);
    }
    
    /**
     * Loads with loadObject, so it assumes at most one attachment per message; loadByMessageIds is
     * the form that returns a list.
     */
    public final MessageAttachment loadByMessageId(Id messageId, Connection con)
            throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(MessageAttachmentDbMap.MAP);
        query.addWhere("ParentMsgId", messageId);

        return super.loadObject(query, con);
    }

    public final BbList<MessageAttachment> loadByForumId(Id forumId) throws KeyNotFoundException,
            PersistenceException {
        return loadByForumId(forumId, null);
    }

    public final BbList<MessageAttachment> loadByForumId(Id forumId, Connection con)
            throws KeyNotFoundException, PersistenceException {
        LoadByForumIdQuery query = new LoadByForumIdQuery(forumId);

        return super.loadList(query, con);
    }

    /**
     * Writes its own SQL and unmarshalls each row with the attachment map under alias "a", while
     * the message table is joined only for filtering.
     */
    private static class LoadByForumIdQuery extends UnmarshallSelectQuery {
        Id _forumId = null;

        // To generate a select statement like this
        //  
        //  select a.* from MessageAttachment a, Message m
        //  where m.forummain_pk1 = forumId and m.pk1 = a.msgmain_pk1
        //
        public LoadByForumIdQuery(Id forumId) {
            _forumId = forumId;
        }

        protected DbUnmarshaller createUnmarshaller() {
            // The alias "a" must match the alias given to getSelectColumnListSql in
            // prepareStatement, or the unmarshaller would not find the attachment columns.
            return new DbBbObjectMapUnmarshaller(MessageAttachmentDbMap.MAP,
                    "a");
        }

        protected Statement prepareStatement(Connection con) throws KeyNotFoundException,
                SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
            sql.append(" FROM " + MessageAttachmentDbMap.MAP.getTableName() + " a,");
            sql.append("      " + MessageDbMap.MAP.getTableName() + " m");
            // The forum id is the only placeholder; the message-to-attachment link is a plain
            // column join.
            sql.append(" WHERE m.forummain_pk1 = ?");
            sql.append("       AND m.pk1 = a.msgmain_pk1");
            // Rows come back ordered by attachment creation date, ascending by SQL default.
            sql.append(" ORDER BY a.dtcreated");

            // The forum id is checked after the SQL text is built but before any statement is
            // prepared on the connection.
            _forumId.assertIsSet();

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            int index = 0;
            // The pre-increment makes the first and only parameter index 1, as JDBC requires.
            Bb5Util.setId(stmt, ++index, _forumId);

            return stmt;
        }

    }
}
