package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.session.BbSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the string attributes (keys) of sessions in the table session_keys, one row per
 * session and key name. A value of up to {@link #SHORT_VALUE_LENGTH} characters is kept in
 * short_value, which can be searched; a longer one in long_value.
 */
public class SessionKeyDAO
{
  /**
   * One shared instance, built eagerly; the private constructor keeps this the only way to get
   * one.
   */
  public static final IFactory<SessionKeyDAO> Factory = SingletonFactory.getFactory(new SessionKeyDAO());

  /**
   * Longest value kept in the searchable short_value column.
   */
  public static final int SHORT_VALUE_LENGTH = 4000;

  /**
   * The store writes a value into exactly one of the two columns and nulls the other, so this
   * yields the stored value whichever column holds it.
   */
  private static final String VALUE_EXPR = "COALESCE(short_value, long_value)";

  private SessionKeyDAO()
  {
  }

  /**
   * Stores the value of the key for the session, replacing any earlier value; a null value is
   * stored as such.
   */
  public void storeKey(String name, String value, BbSession session)
  {
    // Example: a value of 4000 characters goes to short_value and one of 4001 to long_value. A
    // null or empty value counts as short.
    boolean isShort = value == null || value.length() <= SHORT_VALUE_LENGTH;
    // Upsert keyed on (sessions_pk1, key_name), which needs a unique constraint on that pair. Both
    // columns are always rewritten, so a value that moves between short and long leaves nothing
    // behind in the other column.
    new JdbcQueryHelper("INSERT INTO session_keys (sessions_pk1, key_name, short_value, long_value) VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT (sessions_pk1, key_name)"
                        + " DO UPDATE SET short_value = EXCLUDED.short_value, long_value = EXCLUDED.long_value")
        .setLong(1, session.getBbSessionKey())
        .setString(2, name)
        .setString(3, isShort ? value : null)
        .setString(4, isShort ? null : value)
        .executeUpdate();
  }

  /**
   * Deletes the key of the session.
   */
  public void removeKey(BbSession session, String name)
  {
    new JdbcQueryHelper("DELETE FROM session_keys WHERE sessions_pk1 = ? AND key_name = ?")
        .setLong(1, session.getBbSessionKey())
        .setString(2, name)
        .executeUpdate();
  }

  /**
   * Deletes all keys of the session.
   */
  public void removeAllKeys(BbSession session)
  {
    new JdbcQueryHelper("DELETE FROM session_keys WHERE sessions_pk1 = ?")
        .setLong(1, session.getBbSessionKey())
        .executeUpdate();
  }

  /**
   * @return the value of the key for the session, or null when the session has no such key (or
   *         its value is null)
   */
  public String loadKey(BbSession session, String name)
  {
    // One-element holder, because the lambda cannot assign a local. The upsert key leaves at most
    // one matching row.
    final String[] value = new String[1];
    new JdbcQueryHelper("SELECT " + VALUE_EXPR + " FROM session_keys WHERE sessions_pk1 = ? AND key_name = ?")
        .setLong(1, session.getBbSessionKey())
        .setString(2, name)
        .forEach(row -> value[0] = row.getString(1));
    // Stays null both when no row matches and when the stored value is null; callers cannot tell
    // the two apart.
    return value[0];
  }

  /**
   * @return all keys of the session with their values (which may be null)
   */
  public Map<String, String> loadKeys(BbSession session)
  {
    // Keys with null values are kept as entries mapped to null, so containsKey differs from get()
    // != null.
    final Map<String, String> keys = new HashMap<>();
    new JdbcQueryHelper("SELECT key_name, " + VALUE_EXPR + " FROM session_keys WHERE sessions_pk1 = ?")
        .setLong(1, session.getBbSessionKey())
        .forEach(row -> keys.put(row.getString(1), row.getString(2)));
    return keys;
  }

  /**
   * @return the ids of the sessions whose key of that name has that value; only values short
   *         enough for short_value can match
   */
  public List<Id> loadSessionIdsByNameAndShortValue(String name, String value)
  {
    final List<Id> ids = new ArrayList<>();
    // Compares short_value only, so a key whose value went to long_value never matches here.
    new JdbcQueryHelper("SELECT sessions_pk1 FROM session_keys WHERE key_name = ? AND short_value = ?")
        .setString(1, name)
        .setString(2, value)
        .forEach(row -> ids.add(row.getId(1, BbSessionImpl.DATA_TYPE)));
    return ids;
  }
}
