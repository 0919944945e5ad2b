package blackboard.db;

/** 
 * Represents a database type
 */
public interface DbType
{
  // ============== Pseudo-fields ===============
  /**
   * Get the name of the database type.
   * 
   * @return the name of the database type
   */
  @Deprecated
  public String getTypeName();

  // ============== Children ===============

  /** 
   * Get the properties for the database type.
   * 
   * @return the properties for the database type.
   */
  public DbTypeProperties getProperties();
  
  /** 
   * Get the DML nuances for the database type.
   * 
   * @return the DML nuances for the database type.
   */
  public DbTypeDML getDML();

  /** 
   * Get the statements for the database type.
   * 
   * @return the statements for the database type.
   */
  public DbTypeStatements getStatements();
  
  /** 
   * Get the functions for the database type.
   * 
   * @return the functions class for the database type.
   */
  public DbTypeFunctions getFunctions();

  /** 
   * Get the limit for the database type.
   * 
   * @return the limit for the database type.
   */
  public DbTypeLimit getLimit();

  /**
   * Database API for managing SQL related exceptions depending on the underlying database.
   * 
   * @return the SQL exception handling for the database type.
   */
  public DbTypeSQLExceptions getSQLExceptions();

  /**
   * Get the name of the code schema in the underlying database
   * 
   * @return the schema name of the code schema in the underlying database
   */
  public String getCodeSchemaName();
  
  /**
   * Does the type need to call identity_insert.
   * @param table the table for which we are inserting
   * @return whether insert into identity column should happen.
   */
  public boolean requiresIdentityInsert(String table);

  /**
   * Get the underlying database type if it exists (used in virtualized environments).
   * In non-virtualized environments, this should still return something and probably "this".
   * 
   * @return The underlying database type.
   */
  public DbType getUnderlyingDbType();
}
