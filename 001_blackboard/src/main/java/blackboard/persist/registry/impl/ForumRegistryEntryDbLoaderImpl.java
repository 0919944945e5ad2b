/*
 * Reads forum registry entries from forum_registry, either all of a forum's entries or one entry
 * found by key and value within a course. The course lookup runs in two steps: a joined SQL query
 * finds the pk1 of the matching entry, then a mapped query by that id loads the full entry. Both
 * steps end in null when nothing is found, so the course lookup declares no KeyNotFoundException.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads forum registry entries from forum_registry.
 */
public class ForumRegistryEntryDbLoaderImpl extends NewBaseDbLoader<ForumRegistryEntry> implements
    ForumRegistryEntryDbLoader
{
  @Override
  public List<ForumRegistryEntry> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    // Forwards with a null connection to the Connection form.
    return loadByForumId(forumId, null);
  }

  @Override
  public List<ForumRegistryEntry> loadByForumId(Id forumId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    // ForumId maps to forummain_pk1, so every entry of the forum matches.
    query.addWhere("ForumId", forumId);
    // loadList returns one entry per matching row.
    return super.loadList(query, con);
  }

  @Override
  public ForumRegistryEntry loadByLinkRefIdAndKey(String key, Id courseId, String linkRefId)
      throws PersistenceException
  {
    // The forum must sit on a board (conference) of the course.
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select fr.pk1 from forum_registry fr"
            + " inner join forum_main f on f.pk1 = fr.forummain_pk1"
            + " inner join conference_main c on c.pk1 = f.confmain_pk1"
            + " where fr.registry_key = ? and fr.registry_value = ? and c.crsmain_pk1 = ?");
    // Parameters bind in the order of the ? marks: key, then linkRefId compared with
    // registry_value, then courseId compared with crsmain_pk1 of the board.
    helper.setString(1, key);
    helper.setString(2, linkRefId);
    helper.setId(3, courseId);
    // If several forums of the course carry the same key and value, only the first pk1 returned is
    // used.
    Id entryId = helper.getFirstId(ForumRegistryEntry.DATA_TYPE);
    // No matching row gives null here, and the second query is skipped.
    if (entryId == null)
    {
      return null;
    }
    // The first query reads only pk1; this query loads the whole entry through the map so every
    // mapped column is filled.
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("id", entryId);
    try
    {
      // Runs with a null connection, separate from the helper's query.
      return super.loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      // If the second query finds no row for the id, the result is null, the same as no match at
      // all.
      return null;
    }
  }
}
