package blackboard.db.schema.impl;

import blackboard.db.DataWarehouseDbType;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataWarehouseSchema extends AbstractDbSchema
{
  /**
   * Matches expression index columns such as lower(name) DESC. Group "column" is the part inside
   * lower(...), and "trailing" is whatever follows the closing parenthesis, or null if nothing
   * does.
   */
  private static final Pattern LOWER_PATTERN = Pattern.compile("lower\\((?<column>.+)\\)(?<trailing>.+)?");
  /**
   * Matches a cast suffix such as ::text up to the next ')' so it can be removed.
   */
  private static final Pattern TYPE_PATTERN = Pattern.compile("::[^)]+");
  /**
   * Wraps a default value in single quotes, so abc becomes 'abc'.
   */
  private static final String QUOTED_STR_FMT = "'%s'";
  /**
   * Returns an instance of DataWarehouseSchema.
   * 
   * @param nonDwDbType DbType of source database.
   * @param bbConfigProps The Blackboard configuration properties.
   * @param bbuid Override the bbuid in the configuration properties.
   * @return DataWarehouseSchema object.
   */
  public static DataWarehouseSchema getInstance(DbType nonDwDbType, Properties bbConfigProps, String bbuid)
  {
    String dbName = bbConfigProps.getProperty("bbconfig.database.dw.dbname");
    String dbUserName = bbConfigProps.getProperty("bbconfig.database.dw.user");
    String dbPassword = bbConfigProps.getProperty("bbconfig.database.dw.password");
    
    // An explicit bbuid takes precedence. The configured identifier is used only when none is
    // passed.
    if (bbuid == null)
    {
      bbuid = bbConfigProps.getProperty("bbconfig.database.identifier");
    }
    
    // The third argument is a fixed "learn" value, not one read from the properties.
    DbConnectionSettings.DataWarehouseConnectionSettings connectionSettings = new DbConnectionSettings.DataWarehouseConnectionSettings(dbName,
        dbUserName, "learn");
    
    try
    {
      // The db key is the bbuid with "_dw" appended, e.g. bbuid x gives key x_dw.
      DataWarehouseSchema dwSchema = new DataWarehouseSchema(dbName, nonDwDbType, connectionSettings, dbPassword, dbUserName, bbuid + "_dw", bbuid);
      
      return dwSchema;
    }
    catch (Exception e)
    {
      // Constructor failures are rethrown unchecked, so callers need not declare them.
      throw new RuntimeException(e);
    } 
  }

  /**
   * Constructor; getInstance() builds the creation parameters from the configuration properties.
   */
  public DataWarehouseSchema(String dbName, DbType nonDwDbType, DbConnectionSettings connectionSettings, String dbPassword, String dbUserName, String dbKey, String bbuid)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    super(new DataWarehouseDbType(nonDwDbType), connectionSettings, dbName, dbUserName, dbPassword, dbKey, bbuid);
  }

  // =========================================
  // Query methods drive a column/datatype/length mapping for our incoming columns
  // =========================================

  /** {@inheritDoc} */
  @Override
  public final boolean isSqlServer()
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isOracle()
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public final List<String> getEntityNamesByType(EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    
    List<String> entityNames = Lists.newArrayList();
    
    String entitySql = null;
    // Any entity type other than Table or View leaves the SQL null, and an empty list is returned
    // without querying.
    if (entityType == EntityType.Table)
    {
      entitySql = "SELECT table_name FROM information_schema.tables";
    }
    else if (entityType == EntityType.View)
    {
      entitySql = "SELECT table_name FROM information_schema.views";
    }
    
    if (entitySql != null)
    {
      try (Statement stmt = getConnection().createStatement())
      {
        ResultSet rst = stmt.executeQuery(entitySql);
        while (rst.next())
        {
          entityNames.add(rst.getString(1));
        }
      }
      catch (SQLException e)
      {
        getLog().logError(entitySql, e);
        throw e;
      }
    }
    
    // The returned list is immutable.
    return ImmutableList.copyOf(entityNames);
  }
  
  /**
   * Determines if the entity exists in this schema.
   * 
   * @param entityName Name of the entity.
   * @param entityType Entity type, e.g. View.
   * @return Returns true if entity exists, false otherwise.
   * @throws SQLException The encountered SQL exception
   */
  @Override
  public final boolean entityExists(String entityName, EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Converts a set of definition tokens into a SQL data type.
   * 
   * @param genericDataType Source data type
   * @return The implementation data type.
   */
  @Override
  public final String getImplDataType(String genericDataType)
  {
    // Lower-cased first, so matching ignores case and any unmapped type comes back lower-case.
    final String dataType = genericDataType.toLowerCase();

    switch(dataType)
    {
      case "int":
        return "integer";
      case "biginteger":
      case "id":
      case "bigid":
        return "bigint";
      case "numeric":
      case "rowversion":
        return "numeric(38,0)";
      case "datetime":
        return "timestamp";
      case "ntext":
        return "text";
      case "image":
        return "binary";
      case "guid":
        return "varchar(36)";
      default:
        // Only the first occurrence is replaced, so nvarchar(50) becomes varchar(50).
        if (dataType.startsWith("nvarchar"))
        {
          return dataType.replaceFirst("nvarchar", "varchar");
        }
    }

    return dataType;
  }

  /**
   * Gets the database-specific creation script given an index or constraint name.
   * 
   * @param entityType The type of database object for which a SQL creation script is needed.
   * @param name The name of the entity to be queried.
   * @return The SQL creation script.
   * @throws SQLException
   */
  @Override
  public final String getCreationScriptByName(EntityType entityType, String name) throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(name);

    // TODO: Not used?
    return "";
  }

  // =========================================
  // Drop/Set/Create methods 
  // =========================================

  /** {@inheritDoc} */
  @Override
  public final void createJobs(List<File> schemaDirs) throws SQLException
  {
    Preconditions.checkNotNull(schemaDirs);
    
    // TODO: Not used?
  }

  /**
   * Modify a column based on differences between desired and current column definitions.
   * <li>Alter column data type
   * <li>Default constraint
   * <li>Nullability
   * 
   * @param desiredColumn Desired column definition.
   * @param currentColumn Current column definition.
   * @throws SQLException
   */
  @Override
  public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
  {
    // The generic desired type is mapped before comparing it with the current implementation type.
    String dataType = getImplDataType(desiredColumn.getDataType());
    
    // Data type
    boolean typeChanged = !dataType.equals(currentColumn.getImplDataType());
    if (typeChanged)
    {
      String typeSql = String.format(" TYPE %s", dataType);
      executeSQL(getAlterTableBuilder(desiredColumn).append(typeSql).toString());
    }
    
    // Default
    Optional<String> currentDefault = Optional.fromNullable(currentColumn.getDefaultValue());
    Optional<String> desiredDefault = Optional.fromNullable(getImplDefaultValue(desiredColumn.getDefaultValue()));
    
    boolean defaultChanged;
    // If desired and current defaults exist, then compare them. 
    // Default might be a string, e.g. 'abc'
    if (desiredDefault.isPresent() && currentDefault.isPresent())
    {
      String currentDefaultValue = currentDefault.get();
      String desiredDefaultValue = desiredDefault.get();
      
      // A first comparison on the raw values.
      defaultChanged = !currentDefaultValue.equals(desiredDefaultValue);
      if (defaultChanged)
      {
        // A current value equal to the desired value once quoted counts as unchanged. For example,
        // current abc and desired 'abc' give no change.
        defaultChanged = !String.format(QUOTED_STR_FMT, currentDefaultValue).equals(desiredDefaultValue);
      }
    }
    else // Changed if exactly one of the defaults is present
    {
      // Reached when at least one default is absent, so this is true only if exactly one of them
      // is present.
      defaultChanged = currentDefault.isPresent() || desiredDefault.isPresent();;
    }
    
    if (defaultChanged)
    {
      String defaultSql;
      if (desiredDefault.isPresent())
      {
        defaultSql = String.format(" SET DEFAULT %s", getImplDefaultValue(desiredDefault.get()));
      }
      else
      {
        defaultSql = " DROP DEFAULT";
      }
      
      executeSQL(getAlterTableBuilder(desiredColumn).append(defaultSql).toString());
    }
    
    // Nullability
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      // Only issued when nullability differs between the two definitions.
      String nullStatement = desiredColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL";
      
      executeSQL(getAlterTableBuilder(desiredColumn).append(nullStatement).toString());
    }
    
    // TODO: Add length change
  }
  
  /**
   * Returns the base ALTER TABLE SQL command for <br>
   * ALTER TABLE <table> ALTER <column>
   * 
   * @param desiredColumn The column to be altered.
   * @return The builder holding the base command.
   */
  private StringBuilder getAlterTableBuilder(ColumnDefinition desiredColumn)
  {
    StringBuilder alterTableSql = new StringBuilder();
    alterTableSql.append("ALTER TABLE ");
    alterTableSql.append(desiredColumn.getTableName());
    alterTableSql.append(" ALTER ");
    alterTableSql.append(desiredColumn.getColumnName());
    
    return alterTableSql;
  }
  
  /**
   * Builds the drop column SQL command
   * 
   * @param column The column to be dropped
   */
  @Override
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    // CASCADE also drops objects that depend on the column.
    return String.format("ALTER TABLE %s DROP COLUMN %s CASCADE", column.getTableName(), column.getColumnName());
  }

  /**
   * Drops an index from a table.
   * 
   * @param currentIndexDef Current index definition.
   * @throws SQLException
   */
  @Override
  public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException
  {
    executeSQL(String.format("DROP INDEX %s", currentIndexDef.getIndexName()));
  }

  // =========================================
  // Foreign key and constraint methods
  // =========================================

  /**
   * Gets the SQL command to create a trigger.
   * 
   * @return The SQL command.
   * @throws SQLException
   */
  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Drops triggers on a constraint.
   * 
   * @param constraint SchemaToSql constraint.
   * @throws SQLException
   */
  @Override
  public final void dropSetNullTrigger(Constraint constraint) throws SQLException
  {
    Preconditions.checkNotNull(constraint);
    
    // TODO: Not used?
  }

  /**
   * Method that generates create trigger command for foreign key constraints 
   * with ON DELETE SET NULL clause. PsqlSchema need to override this method 
   * as an empty method since it does not need any trigger after generating ALTER TABLE on-delete-set-null sql statement.
   * 
   * @param fkConst The foreign key constraint.
   * @throws SQLException
   */
  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException
  {
    Preconditions.checkNotNull(fkConst);
    
    // TODO: Not used?
  }

  /**
   * Gets the database-specific NOCHECK option for a constraint.
   * 
   * @return The 'no check' SQL fragment.
   */
  @Override
  public final String getNoCheckSQL()
  {
    return "";
  }

  /**
   * Gets the database-specific NOVALIDATE option for a constraint.
   * 
   * @return The 'no validate' SQL fragment.
   */
  @Override
  public final String getNoValidateSQL()
  {
    return " NOT VALID";
  }

  /**
   * Gets the SQL fragment that supports building an index concurrently.
   * 
   * @return The 'concurrent' SQL fragment.
   */
  @Override
  public String getConcurrentSQL()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Rebuilds (or reorganizes) an index.
   * 
   * @param indexName Name of index.
   * @param reverse True if a reverse index on a source table - only used in Oracle.
   * @throws SQLException
   */
  @Override
  public final void rebuildIndex(String indexName, boolean reverse) throws SQLException
  {
    Preconditions.checkNotNull(indexName);
    
    // TODO: Not used?
  }

  /**
   * Drop indexes and constraints that reference a column.
   * 
   * @param currentTableDef Current table definition.
   * @param currentColumn Column definition.
   * @throws SQLException
   */
  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
      ColumnDefinition currentColumn) throws SQLException
  {
    Preconditions.checkNotNull(currentTableDef);
    Preconditions.checkNotNull(currentColumn);
    
    // TODO: Not used?
  }

  // =========================================
  // Commenting methods
  // =========================================

  /**
   * Adds comments to a table definition.
   * 
   * @param tableDef Table definition
   */
  @Override
  public final void addTableComments(TableDefinition tableDef)
  {
    // TODO: Not used?
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Adds an entity comment.
   * 
   * @param entityName Name of entity.
   * @param entityType Entity type to retrieve - "table" or "view".
   * @param schemaElement DbSchema cache - column comment is stored in this cache.
   */
  @Override
  public final void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  // =========================================
  // Low-level database methods 
  // =========================================
  
  /**
   * Get additional properties for data source.
   * 
   * @param url JDBC connection url
   * @param username User to connect with
   * @param password Password for user (null if not needed)
   */
  @Override
  protected final Properties getDataSourceProperties(String url, String username, String password)
  {
    return new Properties();  // No data source level properties
  }

  /**
   * Gets the index column SQL fragment to be used in generating index create script.
   * 
   * @param desiredIndexDef Desired index definition
   * @return Index column SQL 
   */
  @Override
  protected final String getIndexedColumnSQL(IndexDefinition desiredIndexDef)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Gets the default value to use for the "learn_row_version" field
   * 
   * @return Default value SQL cell value (null if not applicable)
   */
  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    return Optional.of("1");
  }

  /**
   * Gets a list of columns.
   * 
   * @param byTableName (optional) Optionally filter on table name
   * @return List of column definitions
   */
  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT t.table_name table_name, c.column_name column_name, c.data_type data_type, ");
    sql.append("c.is_nullable is_nullable, c.column_default column_default, ");
    sql.append("c.character_maximum_length character_maximum_length, ");
    sql.append("c.numeric_precision numeric_precision, c.numeric_scale numeric_scale ");
    sql.append("FROM information_schema.columns c ");
    sql.append("     INNER JOIN information_schema.tables t ON c.table_name = t.table_name ");
    sql.append("WHERE t.table_schema = 'LEARN' AND t.table_type = 'BASE TABLE' ");
    // This column is always left out of the returned definitions.
    sql.append("AND c.column_name != 'TELEM_EXPORT_AVAILABLE_TOOL_LIST' ");

    if (byTableName.isPresent())
    {
      sql.append("AND t.table_name = ? ");
    }

    sql.append("ORDER BY t.table_name, c.ordinal_position");
    
    StringBuilder params = new StringBuilder("params");
    List<ColumnDefinition> colDefsList = new ArrayList<>();
    
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        // The name is upper-cased before binding, and the same value is added to the error log
        // text.
        String param = byTableName.get().toUpperCase();
        stmt.setString(1, param);
        params.append(" : ").append(param);
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        // The TABLE_NAME value is passed as the first argument to buildColumnDefinition.
        String columnName = rst.getString("TABLE_NAME");
        ColumnDefinition cd = buildColumnDefinition(columnName, rst);
        colDefsList.add(cd);
      }
    }
    catch (SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    return ImmutableList.copyOf(colDefsList);
  }

  /**
   * Gets the index definitions; not supported here, so always returns null.
   * 
   * @param byTableName Table name or absent for all tables.
   * @return null.
   */
  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException
  {
    return null;
  }
  
  /**
   * Creates a ColumnReference from a columnName, which can be delimited.
   * 
   * @param columnName Column name.
   * @return {@link ColumnReference}
   */
  @VisibleForTesting
  ColumnReference getColumnReference(String columnName)
  {
    // Strip double quotes if present.
    String column = CharMatcher.is('"').removeFrom(columnName);
    
    Matcher matcher = LOWER_PATTERN.matcher(column);
    
    if (matcher.matches())
    {
      // Strip datatypes from column name
      column = stripTypeDelimiters(matcher.group("column"));
      
      // Removes one enclosing pair of parentheses. For example, lower((col::text)) gives
      // (col::text), then (col), then col.
      column = column.startsWith("(") && column.endsWith(")") ? column.substring(1, column.length() - 1) : column;
      
      // Appends the trailing part if there is one. For example, lower(name) DESC gives "name
      // DESC", and skipNulls drops a missing trailing part.
      column = Joiner.on("").skipNulls().join(column, matcher.group("trailing"));
    }
    
    return new ColumnReference(column);
  }
  /**
   * Returns the SQL for users to write ON DELETE clause within ALTER TABLE.
   * Note this is the SQL clause that is added right after the REFERENCES clause of ALTER TABLE.
   * 
   * e.g. For ALTER TABLE foo ADD CONSTRAINT fk_foo_2_bar FOREIGN KEY (source_id) REFERENCES (bar(id)) then this method is
   * implemented to generate "ON DELETE CASCADE"
   * 
   * @param fkConst The foreign key constraint.
   * @return The delete SQL fragment.
   */
  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    return this.getNoValidateSQL();
  }
  
  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    return ""; // TODO: used?
  }

  @Override
  protected final String getLoadTableCommentSQL()
  {
    return ""; // TODO: Used?
  }

  @Override
  protected final String getLoadColumnCommentSQL()
  {
    return ""; // TODO: Used?
  }

  @Override
  protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Determines if the entity needs to be dropped in order to replace it with a new version.
   *
   * @param entityType entity type to retrieve - "table" or "view"
   * @return Returns true if entity needs to be dropped, false otherwise.
   */
  @Override
  public boolean entityRequiresDropBeforeReplace(EntityType entityType)
  {
    return false;
  }

  /**
   * Drops an entity if it exists.
   *
   * @param entityName Name of entity.
   * @param entityType Entity type to retrieve - "table" or "view"
   * @throws SQLException
   */
  @Override
  public final void dropEntity(String entityName, EntityType entityType) throws SQLException
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Build column definition from result set row.
   * 
   * @param tableName Table name
   * @param rst Result set positioned on the row
   * @return A column definition
   * @throws SQLException
   */
  private ColumnDefinition buildColumnDefinition(String tableName, ResultSet rst) throws SQLException
  {
    String columnName =  rst.getString("COLUMN_NAME");
    Optional<Integer> charLength = getIntValue("CHARACTER_MAXIMUM_LENGTH", rst);
    Optional<Integer> precision = getIntValue("NUMERIC_PRECISION", rst);
    Optional<Integer> scale = getIntValue("NUMERIC_SCALE", rst);
    String dataType = convertInformationSchemaToDataType(rst.getString("DATA_TYPE"), charLength, precision, scale);
    // Every column read back is marked nullable and has no default.
    return new ColumnDefinition(tableName, columnName, null, dataType, true, null, false, null);
  }

  /**
   * Returns optional Integer for the passed column label of the current ResultSet row,
   * absent if the value is SQL NULL.
   * 
   * @param columnLabel The column label to read.
   * @param resultSet The result set positioned on the row.
   * @return {@link Optional} instance.
   * @throws SQLException
   */
  private Optional<Integer> getIntValue(String columnLabel, ResultSet resultSet) throws SQLException 
  {
    int value = resultSet.getInt(columnLabel);

    // getInt returns 0 for SQL NULL, so wasNull is what tells NULL apart from a real 0.
    return resultSet.wasNull() ? Optional.absent() : Optional.of(value);
  }
  
  /**
   * Strips data type delimiters and such that cannot be parsed by SchemaColumn from a data type string.
   * 
   * @param value string to be scrubbed.
   * @return Stripped value.
   */
  final String stripTypeDelimiters(String value)
  {
    Preconditions.checkNotNull(value);
    
    return TYPE_PATTERN.matcher(value).replaceAll("");        
  }
  
  final String convertInformationSchemaToDataType(String sfDataType, Optional<Integer> charLength, Optional<Integer> precision, Optional<Integer> scale)
  {
    // Maps information_schema type names to generic types. Unknown names pass through unchanged
    // and keep their case.
    switch (sfDataType)
    {
    // Snowflake
    case "TEXT":
      // For example, TEXT with length 100 gives char(100), and without a length it gives plain
      // char.
      return returnCharTypeWithLength("char", charLength);

    case "NUMBER":
      // For example, precision 10 and scale 2 give numeric(10,2). A scale is only used when a
      // precision is present, so no precision gives plain numeric.
      String dataType = "numeric";
      if (precision.isPresent())
      {
        dataType += "(" + precision.get();
        if (scale.isPresent())
        {
          dataType += "," + scale.get();
        }
        dataType += ")";
      }
      
      return dataType;

    case "FLOAT":
      return "float";

    case "TIMESTAMP_LTZ":
    case "TIMESTAMP":
      return "timestamp";
	  
	default:
      return sfDataType;
    }
    
  }
  
  @Override
  public void createTable(TableDefinition desiredTableDef) throws SQLException
  {
    // The base table is created first, and the raw_ table is created only if that succeeds.
    super.createTable(desiredTableDef);
    
    // Also create the matching raw_ table.
    createRawTable(desiredTableDef.getTableName());
  }

  private String returnCharTypeWithLength(String charType, Optional<Integer> charLength)
  {
    String chr = charType;
    if (charLength.isPresent())
    {
      chr += String.format("(%s)", charLength.get());
    }

    return chr;
  }

  @Override
  protected final String getColumnDefinitionSQL(ColumnDefinition colDef)
  {
    // Image columns are not added to the table definition.
    if (colDef.getDataType().equals("image"))
    {
      return null;
    }
    
    StringBuilder sql = new StringBuilder();
    sql.append(colDef.getColumnName());
    sql.append(" ");
    sql.append(this.getImplDataType(colDef.getDataType())); 

    return sql.toString();
  }
  
  /**
   * Returns the CHECK VALUE CONSTRAINT SQL definition (part of the CREATE TABLE statement).
   * NOTE: This is used for the creation of CHECK BOOLEAN constraints only. 
   *       
   * @param cvConst CheckValueContstraint - a CHECK BOOLEAN column constraint.
   * @return Returns the CHECK BOOLEAN column constraint SQL expression.
   */
  @Override
  protected String getCheckValueConstraintDefinitionSQL(CheckValueConstraint cvConst)
  {
    return "";
  }

  /**
   * Load table constraints into table definition.
   * 
   * @param tableDef Table definition
   * @throws SQLException
   */
  @Override
  protected void fillInConstraints(TableDefinition tableDef) throws SQLException
  {
  }
  
  /**
   * Load table indexes into table definition.
   * 
   * @param tableDef Table definition
   * @throws SQLException
   */
  @Override
  protected void fillInIndexes(TableDefinition tableDef) throws SQLException
  {    
  }
  
  /**
   * Load table sequences into table definition for a sequence column.
   * 
   * @param tableDef Table definition
   * @throws SQLException
   */
  @Override
  protected void fillInSequences(TableDefinition tableDef) throws SQLException
  {    
  }
	
  @Override
  protected String getInlinePrimaryKeyClause(PrimaryKeyConstraint constraint)
  {
    List<ColumnReference> colList = constraint.getColumnReferences();

    if (colList.isEmpty())
    {
      return "";
    }

    // Columns a and b give ", PRIMARY KEY(a,b) ". The leading comma means it is appended after the
    // column list. An empty list gives "".
    String clause = colList.stream().map(i -> i.getName()).collect(Collectors.joining(",", ", PRIMARY KEY(", ") "));

    return clause;
  }

  /**
   * Adds (creates) a constraint.
   * 
   * @param constraint The constraint being added
   * @param removeFirst If true, removes the identical constraint first (if it exists)
   * @throws SQLException
   */
  @Override
  public void addConstraint(Constraint constraint, boolean removeFirst) throws SQLException
  {
    Preconditions.checkNotNull(constraint);
  }

  /**
   * Creates the raw_ table for a table, holding its data in a single VARIANT column.
   *
   * @param tableName
   * @throws SQLException
   */
  private void createRawTable(String tableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    // "if not exists" makes a repeat call for the same table harmless.
    sql.append("create table if not exists raw_");
    sql.append(tableName);
    sql.append(" (data VARIANT)");

    executeSQL(sql.toString());
  }

  /**
   * Indicates that only null defaults are used, so default constraints will not be added.
   * 
   */
  @Override
  public boolean onlyNullDefaults()
  {
    return true;
  }

  /**
   * Executes a SQL statement with the option to not write errors or success to log
   * 
   * There might be times we want to execute sql (e.g. in callers methods) and do so quietly with no
   * log messages. For example an ALTER TABLE ... DROP FOREIGN KEY...
   * that might fail because the FK does not exist 
   * 
   * @param sql The SQL statement to be executed
   * @param noLog If true, logging will not take affect
   * @param noLogException If true, SQLException messages will not be logged
   * @return (only applicable to selection statements) Returns true if rows exist, false otherwise
   * @throws SQLException
   */
  @Override
  public final boolean executeSQL(String sql, boolean noLog, boolean noLogException) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    
    if (!noLog)
    {
      logSql(sql);
    }
    
    try (Statement stmt = getConnection().createStatement())
    {
      // Escape processing is off, so JDBC escape syntax in the SQL is sent to the database
      // unchanged.
      stmt.setEscapeProcessing(false);

      ResultSet rst = null;
      // Only a statement that produces a result set can return true. Updates and DDL always return
      // false.
      if (stmt.execute(sql))
      {
        rst = stmt.getResultSet();
      }

      return (null != rst && rst.next());
    }
    catch (SQLException e)
    {
      // Errors with this code are swallowed, and the method returns false without logging.
      if (e.getErrorCode() != 1430)
      {
        if (!noLogException)
        {
          getLog().logError(sql, e);
        }

        // Wraps the error with the schema name and identifier and also chains it as the next
        // exception, so callers see both the context and the original.
        SQLException sqle = new SQLException(getSchemaName() + "(" + getIdentifier() + "): Failed while executing: "
            + sql, e);
        sqle.setNextException(e);
        throw sqle;
      }
      else
      {
        return false;
      }
    }
  } 
}
