/*
 * Creates DbSchemaUpdater instances bound to the default virtual installation, against either its
 * main schema or its statistics schema. Each updater also gets the Bb properties, the
 * installation's Bb uid, a file suffix derived from the database type and the replaceExisting
 * flag, which the one-argument forms set to false.
 */
package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class DbSchemaUpdaterFactory
{    
    /**
     * The %s is filled with the DbType's type name, so a type named xyz gives the suffix .db-xyz.
     */
    public static final String FILE_SUFFIX_FORMAT = ".db-%s";

    /**
     * Create a DbSchemaUpdater which will hit the default database.
     * @param schemaDirs
     * @return
     * @throws SQLException
     */
    public static DbSchemaUpdater getInstance(List<File> schemaDirs) throws SQLException
    {
        return getInstance(schemaDirs, false);
    }

    public static DbSchemaUpdater getInstance(List<File> schemaDirs, boolean replaceExisting) throws SQLException
    {
        // The default installation and the Bb properties are looked up again on each call; nothing
        // is cached here.
        final VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
        final Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();
        final DbSchema schema = DbSchemaFactory.getSchema(vi);
        return new DbSchemaUpdater(schemaDirs, schema, props, vi.getBbUid(), getFileSuffix(vi), replaceExisting);
    }

    /**
     * Create a DbSchemaUpdater capable of modifying a VirtualInstallation's reporting database.
     * @param schemaDirs
     * @return
     * @throws SQLException
     */
    public static DbSchemaUpdater getStatsInstance(List<File> schemaDirs) throws SQLException
    {
        return getStatsInstance(schemaDirs, false);
    }

    public static DbSchemaUpdater getStatsInstance(List<File> schemaDirs, boolean replaceExisting) throws SQLException
    {
        final VirtualInstallation vi = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualInstallation();
        final Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();
        // The schema passed in is the statistics schema, but the uid and the file suffix still
        // come from the main installation.
        final DbSchema schema = DbSchemaFactory.getStatsSchema(vi);
        return new DbSchemaUpdater(schemaDirs, schema, props, vi.getBbUid(), getFileSuffix(vi), replaceExisting);
    }

    /**
     * Resolves the installation's type name through DbTypeFactory, then formats the resulting
     * DbType's own type name.
     */
    public static String getFileSuffix(VirtualInstallation vi)
    {
        final String dbType = vi.getDbType();
        return getFileSuffix(DbTypeFactory.getInstanceByTypeName(dbType));
    }

    public static String getFileSuffix(DbType dbType)
    {
        return String.format(FILE_SUFFIX_FORMAT, dbType.getTypeName());
    }
}
