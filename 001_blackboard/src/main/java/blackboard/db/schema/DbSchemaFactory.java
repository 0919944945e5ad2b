/*
 * Builds DbSchema implementations by reflection: the DbType's properties name the schema class,
 * and the factory calls that class's declared constructor matching one of two fixed parameter
 * lists, one taking a ready DataSource, the other DbConnectionSettings plus user name and
 * password. The VirtualInstallation overloads derive connection settings from the installation
 * record, for either the main or the statistics database, and then take the settings-based path.
 * Any failure during the reflective lookup or construction surfaces as an unchecked exception.
 */
package blackboard.db.schema;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import com.google.common.base.Throwables;

import java.lang.reflect.Constructor;

import javax.sql.DataSource;

public final class DbSchemaFactory
{
    /**
     * Constructor is private to prevent instantiation and subclassing.
     */
    private DbSchemaFactory()
    {
        
    }

    /**
     * The schema class must declare a constructor taking exactly (DbType, DataSource, String,
     * String, String); getDeclaredConstructor also finds a non-public one, but newInstance then
     * fails with IllegalAccessException, which is wrapped below.
     */
    public static DbSchema getSchema(DbType dbType, DataSource ds, String dbName, String dbKey, String dbIdentifier)
    {
        Class<? extends DbSchema> schemaClass = dbType.getProperties().getSchemaClass();
        
        Constructor<? extends DbSchema> constructor;
        try
        {
            constructor = schemaClass.getDeclaredConstructor(DbType.class, DataSource.class, String.class, String.class, String.class);
            return constructor.newInstance(dbType, ds, dbName, dbKey, dbIdentifier);
        }
        catch (Exception e)
        {
            // Unchecked exceptions pass through unchanged; checked ones such as
            // NoSuchMethodException or InvocationTargetException are wrapped in a
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            //Must be checked due to newInstance.
            throw new RuntimeException(e);
        }
    }

    /**
     * The installation's Bb uid serves as database name, user name, key and identifier alike, with
     * the main database password; no TNS name, no failover, and a failover port of -1.
     */
    public static DbSchema getSchema(VirtualInstallation vi)
    {
        String driverType = "";
        String tnsName = "";
        boolean failover = false;
        String failoverHost = "";
        int _failoverPort = -1;
        String dbName = vi.getBbUid();
        DbType type = DbTypeFactory.getInstanceByTypeName(vi.getDbType());
        DbConnectionSettings settings = DbConnectionSettings.createFor(type, vi.getDbHost(), vi.getDbPort(), vi.getDbInstance(),
                                                                   dbName, vi.getDbInstanceType(), driverType,
                                                                   tnsName, failover, failoverHost, _failoverPort);

        return getSchema(type, settings, dbName, dbName, vi.getDbPass(), vi.getBbUid(), vi.getBbUid());
    }

    /**
     * Builds the main schema first only to learn its statistics schema name, which becomes the
     * database name, user name and key; host, port, instance and password come from the
     * installation's statistics fields, while the identifier stays the Bb uid.
     */
    public static DbSchema getStatsSchema(VirtualInstallation vi)
    {
        String driverType = "";
        String tnsName = "";
        boolean failover = false;
        String failoverHost = "";
        int _failoverPort = -1;
        DbSchema viSchema = getSchema(vi);
        String dbName = viSchema.getStatsSchemaName();
        DbType type = DbTypeFactory.getInstanceByTypeName(vi.getDbType());
        DbConnectionSettings settings = DbConnectionSettings.createFor(type, vi.getStatDbHost(), vi.getStatDbPort(),
                                                                   vi.getStatisticDbInstance(), dbName, vi.getDbInstanceType(),
                                                                   driverType, tnsName, failover, failoverHost,
                                                                   _failoverPort);

        return getSchema(type, settings, dbName, dbName,
                         vi.getStatDbPass(), viSchema.getStatsSchemaName(), vi.getBbUid());
    }

    /**
     * Gets a new database schema object
     * @param dbType The database type.
     * @param connectionSettings The database connection settings.
     * @param dbName The database name.
     * @param dbUserName The database user name.
     * @param dbPassword The database password.
     * @param dbKey The schema key.
     * @param dbIdentifier The schema identifier.
     * @return A new database schema object implementation.
     */
    public static DbSchema getSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName, String dbUserName, String dbPassword, String dbKey, String dbIdentifier)
    {
        // Here the required constructor is (DbType, DbConnectionSettings, String, String, String,
        // String, String), in the same order as this method's parameters.
        Class<? extends DbSchema> schemaClass = dbType.getProperties().getSchemaClass();
        
        Constructor<? extends DbSchema> constructor;
        try
        {
            constructor = schemaClass.getDeclaredConstructor(DbType.class, DbConnectionSettings.class,
                                                             String.class, String.class, String.class, String.class, String.class);
            return constructor.newInstance(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
        }
        catch (Exception e)
        {
            // As in the DataSource overload, only checked exceptions are wrapped.
            Throwables.throwIfUnchecked(e);
            //Must be checked due to newInstance.
            throw new RuntimeException(e);
        }
    }
}
