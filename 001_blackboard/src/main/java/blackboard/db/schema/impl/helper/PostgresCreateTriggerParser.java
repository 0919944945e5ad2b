package blackboard.db.schema.impl.helper;

import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing code payload within CREATE_PROCEDURE to extract table name
 */
public class PostgresCreateTriggerParser
{
  /**
   * Captures the second quoted argument of "perform create_trigger(...)"; spaces inside the quotes
   * are allowed and trimmed, so "perform create_trigger('t1', ' users ')" gives "users".
   */
  private final static String TRIGGER_TABLE_NAME_REGEX = "perform\\s+create_trigger\\s*\\(\\s*'\\s*\\w+\\s*'\\s*,\\s*'\\s*(\\w+)\\s*'";
  private static final Pattern FIND_TABLE_NAME_IN_TRIGGER = Pattern.compile(TRIGGER_TABLE_NAME_REGEX, Pattern.CASE_INSENSITIVE);
  
  /**
   * Extract and return a simple table name from the CREATE_TRIGGER calls in the stored procedure
   * @param createTriggerSQL -- stored procedure SQL code
   * @return table name associated with the CREATE_TRIGGER call; null if the SQL is empty or no CREATE_TRIGGER call can be found
   */
  public static String extractTableName(String createTriggerSQL)
  {
    if(StringUtil.isEmpty(createTriggerSQL))
      return null;
    // The input is lower-cased, so the table name returned is always lower case; only the first
    // call found is used.
    Matcher matcher = FIND_TABLE_NAME_IN_TRIGGER.matcher(createTriggerSQL.toLowerCase());
    return matcher.find() ? matcher.group(1).trim() : null;
  }
}
