/*
 * Reads and deletes links between messages and tags. Loads go through named external queries.
 * Single-id loads bind the id with setValue and return a flat Tag list. Batch loads write the ids
 * into an IN clause, split into groups of 1000 joined with OR, and pass that text as a query
 * variable. Results are grouped into maps keyed by message id, either by walking unmarshalled rows
 * where a MessageTag comes before its Tag, or through a row handler that reads msgmain_pk1
 * straight from the result set. Deletes use SimpleDeleteQuery on the DAO's own map.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageTag;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTagDAO extends SimpleDAO<MessageTag> {
    public MessageTagDAO() {
        // The name registered here backs getDAOSupport().getMap(), which the delete methods and
        // the joined loads use.
        super(MessageTag.class, "MessageTag");
    }

    /**
     * Only TagDbMap is attached, so each row unmarshalls as a Tag and no message key is kept.
     */
    public List<Tag> loadTagsByMessageId(Id messageId) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_tag/loadTagsByMessageId", TagDbMap.MAP);
        query.setValue("msgmain_pk1", messageId);
        getDAOSupport().execute(query);
        return new QueryLoader<Tag>().getResults(query);
    }

    public Map<Id, List<Tag>> loadTagsByMessageIds(List<Id> messageIds) {
        // An empty list returns a new mutable map without querying, while a null list throws
        // NullPointerException at isEmpty.
        if (messageIds.isEmpty()) {
            return new HashMap<Id, List<Tag>>();
        }
        StringBuilder msgIdsInClause = new StringBuilder("m.msgmain_pk1 in (");
        
        int i = 0;
        
        for (Id id : messageIds) {
            if (i != 0) {
                // Starts a new IN group every 1000 ids. For example, 2500 ids give "in (1000 ids)
                // or m.msgmain_pk1 in (1000 ids) or m.msgmain_pk1 in (500 ids)", with breaks at i
                // = 1000 and i = 2000.
                if (i % 1000 == 0) {
                    msgIdsInClause.append(" ) or m.msgmain_pk1 in ( ");
                } else {
                    msgIdsInClause.append(", ");
                }
            }
            
            // Ids go into the SQL text as pk1 strings, not as bound parameters.
            msgIdsInClause.append(IdWrapper.getPk1AsSqlString(id));
            i++;
        }
        
        // Closes the last IN group.
        msgIdsInClause.append(")");
        
        
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_tag/loadTagsByMessageIds");
        // Both maps are attached so each row yields a MessageTag object and a Tag object.
        query.addMap(getDAOSupport().getMap());
        query.addMap(TagDbMap.MAP);
        
        // The whole built clause goes in as the msgIds_inClause variable, unlike the setValue
        // binding used by the single-id loads.
        query.setVariable("msgIds_inClause", msgIdsInClause.toString());
        
        getDAOSupport().execute(query);
        Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
        
        Id currentMessageId = null;
        
        List<List<Object>> queryResults = query.getResults();
        
        for (List<Object> row : queryResults) {
            
            for (Object o : row) {
                
                if (o instanceof MessageTag) {
                    MessageTag mt = (MessageTag) o;
                    
                    // Grouping depends on row order. A MessageTag sets currentMessageId only the
                    // first time its message is seen, and each Tag goes to whatever message was
                    // current, so rows must come grouped by message with the MessageTag first. A
                    // Tag before any MessageTag finds no list and throws NullPointerException.
                    if (result.containsKey(mt.getMessageId()) == false) {
                        currentMessageId = mt.getMessageId();
                        result.put(mt.getMessageId(), new ArrayList<Tag>());
                        
                    }
                    
                } else if (o instanceof Tag) {
                    
                    Tag t = (Tag) o;
                    List<Tag> tags = result.get(currentMessageId);
                    
                    tags.add(t);
                }
            }
        }
        
        return result;
    }

    public Map<Id, List<Tag>> loadTagCloudForMessages(List<Id> messageIds) {
        if (messageIds.isEmpty()) {
            return new HashMap<Id, List<Tag>>();
        }
        // Same splitting into OR'd IN groups of 1000, but on the bare pk1 column.
        StringBuilder pk_IdsInClause = new StringBuilder("pk1 in (");
        
        int i = 0;
        
        for (Id id : messageIds) {
            
            if (i != 0) {
                if (i % 1000 == 0) {
                    pk_IdsInClause.append(" ) or pk1 in ( ");
                } else {
                    pk_IdsInClause.append(", ");
                }
            }

            pk_IdsInClause.append(IdWrapper.getPk1AsSqlString(id));
            i++;
        }
        
        pk_IdsInClause.append(")");
        
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_tag_db_specific/loadTagCloudForMessage", TagDbMap.MAP);
        query.setVariable("pk_IdsInClause", pk_IdsInClause.toString());
        Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
        
        query.setRowHandler((innerQuery, rst) -> {
            DbUnmarshaller um = ((ExternalSelectQuery) innerQuery).getUnmarshaller();
            
            Object row = um.unmarshall();
            Tag t = null;
            
            if (row instanceof Tag) {
                t = (Tag) row;
                
                Id msgId = Id.generateId(Message.DATA_TYPE, DbUtil.getLong(rst, "msgmain_pk1"));
                List<Tag> tags = result.get(msgId);

                if (tags == null) {
                    tags = new ArrayList<Tag>();
                    result.put(msgId, tags);
                }
                
                tags.add(t);
            }
            
            // Returns the tag, or null when the row was not a Tag and nothing was added.
            return t;
        });
        
        // The row handler has to be set before this call, which is what fills result.
        getDAOSupport().execute(query);
        
        return result;
    }

    public List<Tag> loadTagsByForumId(Id forumId) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_tag/loadTagsByForumId", TagDbMap.MAP);
        query.setValue("forummain_pk1", forumId);
        getDAOSupport().execute(query);
        return new QueryLoader<Tag>().getResults(query);
    }

    /**
     * Both where clauses apply, so only the one link between this message and this tag is removed.
     */
    public void deleteByMessageIdAndTagId(Id messageId, Id tagId) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("messageId", messageId);
        query.addWhere("tagId", tagId);
        getDAOSupport().delete(query);
    }

    /**
     * Removes every tag link for the message, whatever the tag.
     */
    public void deleteByMessageId(Id messageId) {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("messageId", messageId);
        getDAOSupport().delete(query);
    }

    /**
     * Groups rows just as loadTagsByMessageIds does, so the same ordering rule holds: each
     * message's rows together, MessageTag before Tag.
     */
    public Map<Id, List<Tag>> loadAllTagsByForumId(Id forumId) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_tag/loadAllTagsByForumId");
        query.addMap(getDAOSupport().getMap());
        query.addMap(TagDbMap.MAP);
        // The forum id is bound with setValue, not built into the query text.
        query.setValue("forummain_pk1", forumId);
        
        getDAOSupport().execute(query);
        
        Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
        
        Id currentMessageId = null;
        
        List<List<Object>> queryResults = query.getResults();
        
        for (List<Object> row : queryResults) {
            
            for (Object o : row) {
                
                if (o instanceof MessageTag) {
                    MessageTag mt = (MessageTag) o;
                    
                    if (result.containsKey(mt.getMessageId()) == false) {
                        currentMessageId = mt.getMessageId();
                        result.put(mt.getMessageId(), new ArrayList<Tag>());
                        
                    }
                    
                } else if (o instanceof Tag) {
                    
                    Tag t = (Tag) o;
                    List<Tag> tags = result.get(currentMessageId);
                    
                    tags.add(t);
                }
            }
        }
        
        return result;
    }

}
