package blackboard.data.user;

/**
 * Columns of the users table that user maps name; each constant's name() is the column name.
 */
public enum UserColumnMapping
{
  /**
   * Each constant's name() is used as the column name, so renaming a constant renames the column.
   */
  user_id,
  firstname,
  middlename,
  lastname,
  othername,
  suffix,
  title,
  dtmodified
}
