/*
 * Declares the operations one database schema offers to schema-update code: reporting its database
 * type and schema names, reading and caching table definitions, creating, altering and dropping
 * tables, columns, sequences, indexes, constraints, triggers and other entities, and running raw
 * SQL, queries and stored procedures over its connections. Implementations are chosen per DbType
 * and built by DbSchemaFactory. The nested EntityType enum names the kinds of entity that the
 * exists, drop and create calls take.
 */
package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.platform.plugin.Version;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DbSchema extends ExtendableSchema
{
    /**
     * Each constant carries an upper-case keyword, returned by getEntityName, which may contain a
     * space, as in PACKAGE BODY.
     */
    public enum EntityType
    {
        Column("COLUMN"),
        Constraint("CONSTRAINT"),
        Function("FUNCTION"),
        Index("INDEX"),
        Package("PACKAGE"),
        PackageBody("PACKAGE BODY"),
        Procedure("PROCEDURE"),
        Sequence("SEQUENCE"),
        Table("TABLE"),
        Trigger("TRIGGER"),
        Type("TYPE"),
        View("VIEW");

        private final String _entityName;
        
        private EntityType(String entityName)
        {
            _entityName = entityName;
        }

        public String getEntityName()
        {
            return _entityName;
        }

        /**
         * Gives the lower-cased constant name, not the keyword: PackageBody prints as packagebody,
         * while getEntityName returns PACKAGE BODY.
         */
        @Override
        public String toString()
        {
            return name().toLowerCase();
        }
    }

    /**
     * The database type this schema was built for; DbSchemaFactory passes it to the
     * implementation's constructor.
     */
    public DbType getDbType();

    public boolean isSqlServer();

    public boolean isOracle();

    public void setCacheEnabled(boolean enabled);

    public boolean isCacheEnabled();

    /**
     * Gets a list of entity names for the given entity type.
     */
    public List<String> getEntityNamesByType(EntityType entType)
    throws SQLException;

    /**
     * DbSchemaFactory passes the identifier as the last constructor argument; for a statistics
     * schema it is still the installation's Bb uid, not the statistics schema name.
     */
    public String getIdentifier();

    public String getSchemaName();

    public String getSchemaPassword();

    /**
     * DbSchemaFactory asks the main schema for this name and uses it as database name, user name
     * and key when it builds the statistics schema.
     */
    public String getStatsSchemaName();

    public TableDefinition getTableDefinitionByName(String tableName)
    throws SQLException;

    public void clearTableDefinitionByName(String tableName);

    public String getImplDataType(String dataType);

    public String getImplDefaultValue(String type);

    /**
     * Marked deprecated, so new callers should not rely on it.
     */
    @Deprecated
    public String getCreationScriptByName(EntityType entType, String entName)
    throws SQLException;

    public void alterSequenceDefinition(SequenceDefinition newSeq)
    throws SQLException;

    public void alterColumn(ColumnDefinition oldCol, ColumnDefinition newCol)
    throws SQLException;

    public void dropColumn(ColumnDefinition column)
    throws SQLException;

    public void createSequences(List<SequenceDefinition> seqList, DbSchemaLogger logger)
    throws SQLException;

    public void createJobs(List<File> scriptsFileList)
    throws SQLException;

    public void createTable(TableDefinition tableDef)
    throws SQLException;

    public boolean entityRequiresDropBeforeReplace(EntityType type);

    public boolean entityTypeRequiresAdvanceDropAll(EntityType type);

    public boolean entityRequiresReplace(EntityType type, String name);

    public boolean entityExists(String name, EntityType entityType)
    throws SQLException;

    public void dropEntity(String name, EntityType entityType)
    throws SQLException;

    public void dropIndex(IndexDefinition ixDef)
    throws SQLException;

    public String getNullTriggerSql(ForeignKeyConstraint fkConstraint)
    throws SQLException;

    public void dropSetNullTrigger(Constraint trigger)
    throws SQLException;

    public String getNoCheckSQL();

    public String getNoValidateSQL();

    public String getConcurrentSQL();

    public void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConstraint)
    throws SQLException;

    public void rebuildIndex(String indexName, boolean includeCaseInsensitive)
    throws SQLException;
    
    public void dropConstraint(Constraint constraint)
    throws SQLException;
    
    public void renameConstraint(Constraint oldConstraint, Constraint newConstraint)
    throws SQLException;

    public void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition tabDef, ColumnDefinition colDef)
    throws SQLException;

    public Connection getConnection()
    throws SQLException;

    public Connection getConnection(boolean quiet)
    throws SQLException;

    public void closeConnection(Connection conn);

    public boolean executeSQL(String sql)
    throws SQLException;

    public boolean executeSQL(String sql, boolean report)
    throws SQLException;

    /**
     * The three executeSQL overloads take the same SQL and differ only in the boolean flags they
     * accept.
     */
    public boolean executeSQL(String sql, boolean exceptions, boolean report)
    throws SQLException;

    public void executeCreateEntitySql(EntityType entType, String entityName, String sql)
    throws SQLException;

    public List<String> executeStoredProcedure(String name, List<String> params, List<String> ins, List<String> outs)
    throws SQLException;

    /**
     * Same as the overload above, but with the Connection supplied by the caller.
     */
    public List<String> executeStoredProcedure(Connection c, String name, List<String> params, List<String> ins, List<String> outs)
    throws SQLException;

    public String executeSingleValueQuery(String sql, List<String> params)
    throws SQLException;

    public Map<String, String> executeMultipleValueQuery(String sql, List<String> columns, List<String> names)
    throws SQLException;

    public List<String> executeSingleValuesQuery(String sql, List<String> params) 
    throws SQLException;

    public void executeUpdate(String sql, List<String> params)
    throws SQLException;

    public void addTableComments(TableDefinition tableDef);

    public void addEntityComment(String entityName, EntityType entity, AbstractSchemaElement comment);

    public boolean requiresI18NConversion();

    public void createCodeSchema() throws SQLException;
    
    public void removeObsoleteCodeSchema(Version dbUpgradeVersion);
    
    public void activateCodeSchema() throws SQLException;


    public boolean onlyNullDefaults();
}
