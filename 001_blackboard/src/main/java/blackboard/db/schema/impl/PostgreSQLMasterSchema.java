package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MasterSchema;

import com.google.common.base.Optional;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a connection to the Postgres "master" database,
 * which normally is named "postgres". Unlike other database schemas this 
 * master database actually stores data from multiple Blackboard databases
 * in the same physical DB.
 * 
 * <p/>It's recommended that this be the only connection to the "postgres"
 * schema and that connections to other schemas in Postgres
 * acquire a reference
 * to this physical DB from the MasterSchemaHolder.
 *
 */
public final class PostgreSQLMasterSchema extends PostgreSQLSchema implements MasterSchema 
{
    public static final String POSTGRES = "postgres";

    private final static String CREATE_TABLESPACE_FMT = "CREATE TABLESPACE \"%s\" LOCATION '%s'",
                                TEMPLATE0_WITH_LOCALE_FMT = " TEMPLATE template0 LC_COLLATE '%s'",
                                CREATE_USER_FMT = "CREATE USER \"%s\" WITH PASSWORD '%s'",
                                CREATE_DATABASE_FMT = "CREATE DATABASE \"%s\"",
                                TABLESPACE_CLAUSE = " TABLESPACE \"%s\"",
                                ALTER_DATABASE_OWNER_FMT = "ALTER DATABASE \"%s\" OWNER TO \"%s\"",
                                GRANT_ALL_PRIV_FMT = "GRANT ALL PRIVILEGES ON DATABASE \"%s\" TO \"%s\"",
                                GRANT_CREATE_ON_TABLESPACE_FMT = "GRANT CREATE ON TABLESPACE \"%s\" TO \"%s\"",
                                HAS_CREATE_ON_TABLESPACE_PRIV_FMT = "SELECT has_tablespace_privilege('%s', '%s', 'CREATE')";
    private final static String GRANT_SCHEMA_USAGE_FMT = "GRANT USAGE ON SCHEMA %s TO \"%s\"",
                                GRANT_CONNECT_FMT = "GRANT CONNECT ON DATABASE \"%s\" TO \"%s\"",
                                ALTER_DEFAULT_PRIVILEGES_SELECT_FMT = "ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT SELECT ON TABLES TO \"%s\"",
                                ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT = "ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT EXECUTE ON FUNCTIONS TO \"%s\"",
                                CREATE_DBLINK_EXT = "CREATE EXTENSION IF NOT EXISTS dblink";

    private final DbConnectionSettings _connectionSettings;
    private final String _dbPassword,
                         _dataFileDir,
                         _indxFileDir;

    /**
     * Static, so the list is shared by every instance; names added by dropUserAndTablespaces stay
     * pending until the no-argument dropTablespace runs, and a name added twice is dropped twice.
     */
    private static final List<String> USERS_TO_DROP = new ArrayList<String>();

    public PostgreSQLMasterSchema(DbType dbType,
                                  DbConnectionSettings.PostgreSQLConnectionSettings connectionSettings,
                                  String dbPassword,
                                  String dataFileDir,
                                  String indxFileDir,
                                  String dbIdentifier
                                  ) throws InstantiationException, IllegalAccessException, ClassNotFoundException 
    {
        // The logon user, database and schema name are all "postgres"; only the host, port and
        // password come from the caller.
        super(dbType, connectionSettings, POSTGRES, POSTGRES, dbPassword, POSTGRES, dbIdentifier);
        _connectionSettings = connectionSettings;
        _dbPassword = dbPassword;
        _dataFileDir = dataFileDir;
        _indxFileDir = indxFileDir;
        // Registering in the holder replaces any earlier instance, so the holder always reflects
        // the most recently constructed master schema.
        PostgreSQLMasterSchemaHolder.setInstance(this);
    }
    
    /**
     * Creates a user/database with the same name and adds create privileges to the
     * "$identifier_data" and "$identifier_indx" physical PG tablespaces,
     * where $identifier is the database identifier associated with this
     * schema.<p/>
     * For example, if the database identifier constant was 'itkdb2' the data and index tablespaces
     * would be named 'itkdb2_data' and 'itkdb2_indx' respectively.<p/>
     * 
     * @param dbName 
     */
    @Override
    public void createDatabase( final String dbName
                              , final String dbPassword
                              ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException 
    {
        createDatabase( dbName
                      , dbPassword
                      , Optional.<String>absent()
                      );
    }
    
    /**
     * Create DB link extension in the dbName database:
     * 
     * @param dbName - String
     * @throws Exception
     */
    public void createDBLinkExtension(final String dbName) throws Exception
    {
        final PostgreSQLSchema schema = getSchemaAsSuperuser(dbName);

        schema.executeSQL(CREATE_DBLINK_EXT);
        
    }
    
    /**
     * Creates a user/database with the same name and adds create privileges to the
     * "$identifier_data" and "$identifier_indx" physical PG tablespaces,
     * where $identifier is the database identifier associated with this
     * schema.<p/>
     * For example, if the database identifier constant was 'itkdb2' the data and index tablespaces
     * would be named 'itkdb2_data' and 'itkdb2_indx' respectively.<p/>
     * 
     * @param dbName 
     */
    public void createDatabase( final String dbName
                              , final String dbPassword
                              , final Optional<String> collation
                              ) throws SQLException 
    {
        // User, tablespaces and database are each checked before creation, so calling this again
        // for an existing database only re-runs the grants and ownership change.
        if(!userExists(dbName)) 
        {
            executeSQL(String.format(CREATE_USER_FMT, dbName, dbPassword.replace("'", "''")));
        }
        // Tablespaces must exist and carry CREATE for the new user before CREATE DATABASE names
        // the data tablespace.
        createTablespaces(dbName);
        if(!databaseExists(dbName)) 
        {
            String createDatabaseSql = String.format(CREATE_DATABASE_FMT, dbName);

            // Giving a collation switches the template to template0 and appends LC_COLLATE to the
            // statement.
            if(collation.isPresent() )
            {
                createDatabaseSql += String.format(TEMPLATE0_WITH_LOCALE_FMT, collation.get());
            }
                
            final String tablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);

            // The TABLESPACE clause is left out for pg_default, so the server default is used.
            if(!isDefaultTablespace(tablespace)) 
            {                
                createDatabaseSql += String.format(TABLESPACE_CLAUSE, tablespace);
            }

            executeSQL(createDatabaseSql);
        }
        // Granting and changing ownership run every time, even when the database already existed.
        executeSQL(String.format(GRANT_ALL_PRIV_FMT, dbName, dbName));
        final String alterDatabaseSql = String.format(ALTER_DATABASE_OWNER_FMT, dbName, dbName);
        executeSQL(alterDatabaseSql);
    }
    
    /**
     * Data and index tablespaces are handled the same way: create if absent, then grant CREATE to
     * the user named like the database.
     */
    private void createTablespaces(String dbName) throws SQLException {
        final String dataTablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
        if(!entityExists(dataTablespace, PgEntityType.Tablespace)) {
            createTablespace(dataTablespace, _dataFileDir);
        }
        grantTablespacePrivilege(dataTablespace, dbName);
        final String indexTablespace = getIndexTablespaceName(_dataFileDir, _indxFileDir);
        if(!entityExists(indexTablespace, PgEntityType.Tablespace)) {
            createTablespace(indexTablespace, _indxFileDir);
        }
        grantTablespacePrivilege(indexTablespace, dbName);
    }
    
    /**
     * The directory is put into the statement as given; the server expects it to exist already.
     */
    private void createTablespace(String tablespaceName, String directory) throws SQLException 
    {
        executeSQL(String.format(CREATE_TABLESPACE_FMT, tablespaceName, directory));
    }
    
    private boolean isDefaultTablespace(String tablespaceName) {
        return tablespaceName.equals("pg_default");
    }
    
    /**
     * CREATE is granted only when has_tablespace_privilege does not return "t", so repeated calls
     * issue no duplicate grants; pg_default is never granted.
     */
    private void grantTablespacePrivilege(String tablespaceName, String dbName) throws SQLException 
    {
        if(!isDefaultTablespace(tablespaceName)) 
        {
            final String result = executeSingleValueQuery(String.format(HAS_CREATE_ON_TABLESPACE_PRIV_FMT, dbName, tablespaceName),
                                                          Collections.<String>emptyList());
            if(!result.equals("t"))
                executeSQL(String.format(GRANT_CREATE_ON_TABLESPACE_FMT, tablespaceName, dbName));
        }
    }
    
    /**
    * Grant the grantedSchema read access to the targetSchema database
    *
    * @param targetSchema
    * @param grantedSchema
    */
    @Override
    public void grantReadAccess( DbSchema targetSchema
                               , DbSchema grantedSchema
                               ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // CONNECT is needed before the schema-level grants below are of any use to the granted
        // role.
        targetSchema.executeSQL(String.format( GRANT_CONNECT_FMT
                                             , targetSchema.getSchemaName()
                                             , grantedSchema.getSchemaName()
                                             )
                               );

        grantSchemaReadAccess(targetSchema, grantedSchema, "public");

        // A null code schema name means only the public schema gets read access.
        String codeSchemaName = targetSchema.getDbType().getCodeSchemaName();

        if(codeSchemaName != null)
            grantSchemaReadAccess(targetSchema, grantedSchema, codeSchemaName);
    }
    
    /**
     * Grants usage SELECT TABLES, EXECUTE FUNCTIONS to grantedSchema for
     * schemaName
     * @param targetSchema
     * @param grantedSchema
     * @param schemaName
     * @throws SQLException
     */
    public void grantSchemaReadAccess( DbSchema targetSchema
                                     , DbSchema grantedSchema
                                     , String schemaName
                                     ) throws SQLException 
    {
        // USAGE plus default privileges cover tables and functions created later by the target's
        // owner; objects that already exist get no new SELECT or EXECUTE from these statements.
        targetSchema.executeSQL(String.format(GRANT_SCHEMA_USAGE_FMT, schemaName, grantedSchema.getSchemaName()));
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_SELECT_FMT, schemaName, grantedSchema.getSchemaName()));
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT, schemaName, grantedSchema.getSchemaName()));
    }
    
    /**
     * Connects to dbName as the "postgres" superuser with this master's password, on the same host
     * and port.
     */
    public PostgreSQLSchema getSchemaAsSuperuser(final String dbName) throws SQLException
    {
        try
        {
            final DbConnectionSettings.PostgreSQLConnectionSettings settings = new DbConnectionSettings.PostgreSQLConnectionSettings(_connectionSettings.getHostname(),
                                                                                           _connectionSettings.getPort(),
                                                                                           dbName);
            return new PostgreSQLSchema(getDbType(),
                                        settings,
                                        dbName,
                                        POSTGRES,// logonUser
                                        _dbPassword, // logonPassword
                                        dbName, // schemaName
                                        getIdentifier()
                                        );
        }
        catch(InstantiationException e)
        {
            // Reflective connection failures are wrapped so callers deal only with SQLException.
            throw new SQLException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new SQLException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException(e);
        }
    }
    
    /**
     * Drops the database with the given name and marks the user with the same name
     * for deletion. Marked users are dropped by {@link #dropTablespace()}.
     * 
     * @param dbName 
     */
    @Override
    public void dropUserAndTablespaces(String dbName) throws SQLException 
    {
        // The user cannot be dropped while the database exists, so it is queued and dropped later
        // by the no-argument dropTablespace.
        dropTablespace(dbName);
        USERS_TO_DROP.add(dbName);
    }
    
    /**
     * Drops the database with the given name
     * 
     * @param dbName - Name of the database to drop
     */
    @Override
    public void dropTablespace(String dbName) throws SQLException 
    {
        dropEntity(dbName, PgEntityType.Database);
    }
    
    /**
     * Drops the data tablespace, if it is not the PG default tablespace, and then
     * drops all users marked for deletion.
     * <p/>
     * See {@link #dropUserAndTablespaces}
     */
    public void dropTablespace() throws SQLException 
    {
        // Only the data tablespace is dropped here; the index tablespace is not touched.
        final String dataTablespace = getDataTablespaceName(_dataFileDir, _indxFileDir); 
        if(!"pg_default".equals(dataTablespace))
            dropEntity(dataTablespace, PgEntityType.Tablespace);
        // Each user is removed from the queue only after dropUser succeeds, so a failure leaves
        // that user and all later ones queued.
        Iterator<String> iter = USERS_TO_DROP.iterator();
        while(iter.hasNext()) {
            dropUser(iter.next());
            iter.remove();
        }
    }
    
    /**
     * Removes the given user from the database. The involved user must not 
     * activate this function; to secure against this, SELECT CURRENT_USER must
     * return a different value.
     * 
     * @param dbUserName 
     */
    @Override
    public void dropUser(String dbUserName) throws SQLException 
    {
        dropEntity(dbUserName, PgEntityType.User);
    }
    
    @Override
    public boolean userExists(String dbUserName) throws SQLException 
    {
        return entityExists(dbUserName, PgEntityType.User);
    }
}
