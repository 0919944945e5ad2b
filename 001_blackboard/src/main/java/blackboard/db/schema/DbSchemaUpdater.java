/*
 * Brings a database schema in line with schema.xml definitions read from one or more schema
 * directories, then loads template data and runs custom SQL and install hooks. update drives a
 * fixed sequence: any sibling common directory, pre-update SQL and hooks, optional column
 * conversions on worker threads, table and column diffs with indexes and keys, foreign keys once
 * every table exists, sequences, jobs, code entities, triggers, template data, post-update SQL and
 * hooks, then table comments. All steps share one DbSchema, which is closed when update or remove
 * ends, and one Properties object that the constructor seeds for template substitution.
 */
package blackboard.db.schema;

import blackboard.base.InitializationException;
import blackboard.db.DataWarehouseDbType;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.datatemplate.DataTemplateUpdater;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.hook.B2DbInstallHook;
import blackboard.db.schema.hook.B2DbInstallHookException;
import blackboard.db.schema.hook.B2DbPostInstallHook;
import blackboard.db.schema.hook.B2DbPreInstallHook;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.db.schema.impl.DataWarehouseSchema;
import blackboard.platform.extension.util.ExtensionClassLoader;
import blackboard.util.IOUtil;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.xml.sax.SAXException;

public class DbSchemaUpdater extends DbSchemaLogger
{
  /**
   * Properties key under which the constructor stores the version being upgraded from, or an empty
   * string when none is found; getPreviousVersion reads it back and the applicability checks for
   * scripts and hooks compare against it.
   */
  protected static final String PREVIOUS_BB_VERSION_NUMBER = "previous.bbconfig.version.number";

  /**
   * Key the constructor fills with the lower-cased implementation type of id, so schema templates
   * can refer to it.
   */
  private static final String DATABASE_ID_TYPE = "database.id.type";
  /**
   * When this config property equals true, ignoring case, update skips the final table-comment
   * pass; any other value, or no value, leaves comments on.
   */
  private static final String INSTALLER_SKIP_DB_COMMENTS = "bbinstaller.skip.db.comments";
  /**
   * Key holding the default instance name derived from the database identifier;
   * substituteDynamicParams puts its value in place of the default_vi token, including the copies
   * inside db-link strings.
   */
  private static final String TEMPLATE_DEFAULT_VI = "runtime.db.default_vi";
  /**
   * Extensions recognised by executeEntitySql and getEntityName; names are compared after
   * lower-casing and after the file-name suffix has been removed.
   */
  private static final String SQL_EXT = ".sql";
  private static final String SQL_TEMPLATE_EXT = ".sql.template";

  /**
   * Maps each code entity type to the subdirectory name that the directory-scanning form of
   * updateEntities reads, before the file-name suffix is appended.
   */
  private static final Map<DbSchema.EntityType, String> DIR_MAPPING;
  /**
   * Built during field initialisation, so an override of getSchemaElementPredicate runs before a
   * subclass's own fields are set; only the returned lambda, evaluated later by updateEntities,
   * may read them.
   */
  private final Predicate<SchemaElementDefinition> _schemaElementPredicate = getSchemaElementPredicate();
  /**
   * Resolves a schema element to its SQL file through the suffix-aware lookup of getCustomSqlFile,
   * which may return a path that does not exist.
   */
  private final Function<SchemaElementDefinition, File> _toSqlFile =
      element -> getCustomSqlFile(element.getDir(), element.getName());
  private File _webappDir;
  private boolean _signed;
  private String _uniqueHandle;

  static
  {
    Map<DbSchema.EntityType, String> dirMapping = Maps.newHashMap();
    dirMapping.put(DbSchema.EntityType.Type, "types");
    dirMapping.put(DbSchema.EntityType.Function, "functions");
    dirMapping.put(DbSchema.EntityType.Package, "packages");
    dirMapping.put(DbSchema.EntityType.PackageBody, "package_bodies");
    dirMapping.put(DbSchema.EntityType.Procedure, "stored_procedures");
    dirMapping.put(DbSchema.EntityType.Trigger, "triggers");
    dirMapping.put(DbSchema.EntityType.View, "views");

    // Wrapped read-only so the shared static map cannot change after class loading.
    DIR_MAPPING = Collections.unmodifiableMap(dirMapping);
  }

  /**
   * Default filter for listed code entities: an element passes only when it is available for this
   * schema's database type and applicable to the version returned by getPreviousVersion.
   * Subclasses may override it to narrow or widen the set.
   */
  protected Predicate<SchemaElementDefinition> getSchemaElementPredicate()
  {
    return element ->
        element.isAvailable(_dbSchema.getDbType()) && element.isApplicableForVersion(getPreviousVersion());
  }

  /**
   * Directories searched for schema definitions, entity folders and custom SQL; update names its
   * timing after the first entry, so the list must not be empty when update runs.
   */
  protected final List<File> _schemaDirs;
  protected final DbSchema _dbSchema;
  /**
   * Shared with the caller, DataTemplateUpdater and the nested common-directory updaters; the
   * constructor writes three keys into it.
   */
  protected final Properties _bbConfigProps;

  private final String _bbuid;
  /**
   * Appended to file or directory names when locating SQL files, and stripped from names when
   * deriving entity names; the shorter constructors pass no suffix.
   */
  private final String _fileNameSuffix;
  /**
   * When true, every listed entity is recreated even if the schema reports that it need not be
   * replaced.
   */
  private final boolean _replaceExisting;

  /**
   * Lower-cased implementation type names resolved once in the constructor;
   * doInternationalizationConversion compares current and desired column types against them as
   * prefixes to choose a conversion procedure.
   */
  protected String ID;
  protected String IMAGE;
  protected String VARCHAR;
  protected String NVARCHAR;
  protected String TEXT;
  protected String NTEXT;
  protected String NUMBER;
  protected String FLOAT;
  protected String INTEGER;

  /**
   * Pending i18n conversions grouped by lower-cased table name; the TableNameComparator ordering
   * decides which tables the worker threads take first.
   */
  protected Map<String, List<ConversionProcedureInvocation>> _conversionsByTable =
      new TreeMap<>(new TableNameComparator());
  /**
   * Created lazily by nextTablesConversions on its first call, after all conversions have been
   * queued, and then shared by every worker thread.
   */
  protected Iterator<List<ConversionProcedureInvocation>> _conversionsByTableItr = null;
  /**
   * Set by a failing ConversionProcessor; other workers stop taking tables once they see it, and
   * convertColumns rethrows it after all threads have joined.
   */
  protected SQLException _conversionException = null;

  /**
   * Seeds the config Properties before anything else reads them: the default instance name derived
   * from the database identifier, and the previous version. It then caches the lower-cased
   * implementation type names of the schema's logical types for later prefix comparisons.
   */
  public DbSchemaUpdater(List<File> schemaDirs, DbSchema dbSchema, Properties bbConfigProps,
      String bbuid, String fileNameSuffix, boolean replaceExisting) throws SQLException
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _bbConfigProps = bbConfigProps;
    String identifier = _bbConfigProps.getProperty("bbconfig.database.identifier");
    _bbConfigProps.setProperty(TEMPLATE_DEFAULT_VI, AbstractDbSchema.getDefaultInstanceName(identifier));
    String previousVersion = MiscUtil.getUpgradeFromBbVersion(dbSchema, identifier);
    // Properties.setProperty throws on a null value, so a missing previous version is stored as an
    // empty string.
    _bbConfigProps.setProperty(PREVIOUS_BB_VERSION_NUMBER, null != previousVersion?previousVersion:"");

    _bbuid = bbuid;
    _fileNameSuffix = fileNameSuffix;
    _replaceExisting = replaceExisting;

    ID = dbSchema.getImplDataType("id").toLowerCase();
    IMAGE = dbSchema.getImplDataType("image").toLowerCase();
    VARCHAR = dbSchema.getImplDataType("varchar").toLowerCase();
    NVARCHAR = dbSchema.getImplDataType("nvarchar").toLowerCase();
    TEXT = dbSchema.getImplDataType("text").toLowerCase();
    NTEXT = dbSchema.getImplDataType("ntext").toLowerCase();
    NUMBER = dbSchema.getImplDataType("number").toLowerCase();
    FLOAT = dbSchema.getImplDataType("float").toLowerCase();
    INTEGER = dbSchema.getImplDataType("int").toLowerCase();
    //make id type of database available to schema.xml templates
    _bbConfigProps.setProperty(DATABASE_ID_TYPE,ID);
  }

  /**
   * Uses no file-name suffix and replaces an entity only when the schema asks for it.
   */
  public DbSchemaUpdater(List<File> schemaDirs, DbSchema dbSchema, Properties bbConfigProps, String bbuid)
      throws SQLException
  {
    this(schemaDirs, dbSchema, bbConfigProps, bbuid, "", false);
  }

  /**
   * Starts from a fresh mutable list because _schemaDirs is final and can only be filled after
   * delegation; update uses this form for the nested common-directory updaters.
   */
  public DbSchemaUpdater(File schemaDir, DbSchema dbSchema, Properties bbConfigProps, String bbuid)
      throws SQLException
  {
    this(new ArrayList<File>(), dbSchema, bbConfigProps, bbuid);

    _schemaDirs.add(schemaDir);
  }

  /**
   * After construction this is either the upgrade-from version or an empty string.
   */
  public String getPreviousVersion()
  {
    return _bbConfigProps.getProperty(PREVIOUS_BB_VERSION_NUMBER);
  }

  //load schema.xml templates, compare the desired schema structure with
  //the current one and apply the differences; the db connection is closed at the end
  public void update()
      throws SQLException, IOException, B2DbInstallHookException, ParserConfigurationException,
      SAXException, InitializationException
  {
    try
    {
      // The timing label reads the first schema directory, so an empty directory list throws here
      // before any work is done.
      startTiming("overall update of schema in " + _dbSchema.getSchemaName()+" ("+_schemaDirs.get(0).getName()+")");

      //Update the sibling "common" schema dir first, if there is one
      for (File schemaDir : _schemaDirs)
      {
        // A directory named common is never paired with itself; every other directory triggers a
        // check for a common directory beside it.
        if (!schemaDir.getName().equals("common"))
        {
          File commonSchemaDir = new File(schemaDir.getParentFile(), "common");
          if (commonSchemaDir.exists())
          {
            // The nested updater runs the complete update sequence on the same DbSchema and
            // Properties, and it writes to this updater's logger.
            DbSchemaUpdater commonSchemaUpdater = new DbSchemaUpdater(commonSchemaDir, _dbSchema, _bbConfigProps,
                                                                       _bbuid);
            commonSchemaUpdater.setLogger(getLogger());
            commonSchemaUpdater.update();
          }
        }
      }

      // Schema caching stays off while schema.xml is parsed and while i18n conversions inspect and
      // alter columns, and is switched on only before the table diff begins.
      _dbSchema.setCacheEnabled(false);

      SchemaXmlParser schemaXmlParser = new SchemaXmlParser(this);
      SchemaDefinition schemaDef = schemaXmlParser.parse(_schemaDirs);

      // Pre-update SQL and hooks run before any table is compared, so they see the schema as it
      // was before this run.
      executeCustomSql("pre_update_sql", schemaDef.getPreUpdateSQL());
      executeJVMRunnable(schemaDef.getPreUpdateJVMApps());

      List<TableDefinition> tableDefs = schemaDef.getTableDefinitions();

      // do template-time conversions
      if (_dbSchema.requiresI18NConversion())
        convertColumns(tableDefs);

      _dbSchema.setCacheEnabled(true);
      DbType dbType = _dbSchema.getDbType();

      // Create tables, indexes, primary keys and unique constraints
      for (TableDefinition desiredTableDef : tableDefs)
      {
        if (desiredTableDef.isAvailable(dbType))
        {
          updateTableAndColumns(_dbSchema, desiredTableDef);
          updateIndexes(_dbSchema, desiredTableDef);
          updatePrimaryKey(_dbSchema,desiredTableDef);
          updateUniqueConstraints(_dbSchema,desiredTableDef);
        }
      }

      // Create FKs
      for (TableDefinition desiredTableDef : tableDefs)
      {
        if (desiredTableDef.isAvailable(dbType))
        {
          updateForeignKeys(_dbSchema, desiredTableDef);
        }
      }

      // Create Sequences
      _dbSchema.createSequences(schemaDef.getSequenceDefinitions(),this);
      
      // Create Jobs
      _dbSchema.createJobs(_schemaDirs);

      // Create Database Entities
      updateEntities(DbSchema.EntityType.Package, schemaDef.getPackages()); 
      updateEntities(DbSchema.EntityType.PackageBody, schemaDef.getPackagesBodies());

      // Types, functions, views and procedures are created between a DbUtil.setSchemaPath call
      // with true and another with false; packages, package bodies and triggers run outside that
      // span.
      DbUtil.setSchemaPath(_dbSchema.getConnection(), dbType, true);
      updateEntities(DbSchema.EntityType.Type, schemaDef.getTypes());
      updateEntities(DbSchema.EntityType.Function, schemaDef.getFunctions());
      updateEntities(DbSchema.EntityType.View, schemaDef.getViews());
      updateEntities(DbSchema.EntityType.Procedure, schemaDef.getStoredProcedures());
      DbUtil.setSchemaPath(_dbSchema.getConnection(), dbType, false);

      // Triggers are created last among the entities, after every table has been created or
      // altered.
      updateEntities(DbSchema.EntityType.Trigger, schemaDef.getTriggers());

      executeCustomSql("post_schema_update_sql", schemaDef.getPostSchemaUpdateSQL());

      // Import Template Data
      DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(
          _schemaDirs, _dbSchema, _bbConfigProps, this);
      dataTemplateUpdater.update();

      executeCustomSql("post_update_sql", schemaDef.getPostUpdateSQL());
      executeJVMRunnable(schemaDef.getPostUpdateJVMApps());

      // Add table and column comments last, after everything
      // is created
      String skipComments = _bbConfigProps.getProperty(INSTALLER_SKIP_DB_COMMENTS, "false");
      // Only the literal true, in any case, skips the comments; a missing property defaults to
      // false.
      if(!"true".equalsIgnoreCase(skipComments))
      {
        startTiming("updating schema comments");
        for (TableDefinition desiredTableDef : tableDefs)
        {
          if (desiredTableDef.isAvailable(_dbSchema.getDbType()))
          {
            _dbSchema.addTableComments(desiredTableDef);
          }
        }
        stopTiming();
      }
      else
      {
        logDebug(String.format("Skipping adding database comments (%s was set)",INSTALLER_SKIP_DB_COMMENTS));
      }

      stopTiming();
    }
    finally
    {
      _dbSchema.close();
    }
  }

  /**
   * Queues conversions for every table through internationalizeTable, then starts
   * ConversionProcessor threads that drain the queue one table at a time. The thread count comes
   * from the conversion_thread_count environment variable: an unset or non-numeric value keeps the
   * default of 2, and values out of range are clamped, so 0 becomes 1 and 12 becomes 8. After all
   * threads join, a recorded SQLException is rethrown.
   */
  private  void convertColumns(List<TableDefinition> tableDefs) throws SQLException
  {
    for (TableDefinition desiredTableDef : tableDefs)
    {
      internationalizeTable(_dbSchema, desiredTableDef);
    }
    int threadCount = 2;
    String strThreadCount = System.getenv("conversion_thread_count");
    try
    {
      threadCount = Integer.parseInt(strThreadCount);
    }
    catch(NumberFormatException ex)
    {
      // ignore - use default setting
    }
    if(threadCount < 1)
    {
      threadCount = 1;
    }
    else if(threadCount > 8)
    {
      threadCount = 8;
    }

    logDebug("Conversion Processing Threads: "+threadCount);

    List<Thread> processingThreads = new ArrayList<Thread>();
    try
    {
      // Thread 0 uses the schema's existing connection while every other thread opens its own;
      // ConversionProcessor.run makes that choice by thread number.
      for(int i = 0; i < threadCount; i++)
      {
        Thread t = new Thread(new ConversionProcessor(this,i), "ConversionProcessor");
        t.start();
        processingThreads.add(t);
      }

      // Waiting for every thread means all queued conversions are finished or abandoned before the
      // table diff starts.
      for(Thread t : processingThreads)
      {
        t.join();
      }
    }
    catch(InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }

    // Only one exception survives: each failing thread overwrites the shared field, so the one
    // thrown comes from whichever thread wrote last.
    if(_conversionException != null)
    {
      throw _conversionException;
    }
    
  }
  
  /**
   * Removes all template data through DataTemplateUpdater and closes the schema; tables and other
   * structure are left in place.
   */
  public void remove() throws SQLException, IOException
  {
    try
    {
      // Remove data
      DataTemplateUpdater dataTemplateUpdater = new DataTemplateUpdater(
          _schemaDirs, _dbSchema, _bbConfigProps, this);
      dataTemplateUpdater.removeAllData();

      //removing schema is unsupported for now...
    }
    finally
    {
      _dbSchema.close();
    }
  }

  /**
   * Returns:
   *
   * null -> ""
   * other value -> same value
   */
  protected static String safeString(String str)
  {
    if (str == null)
    {
      return "";
    }
    else
    {
      return str;
    }
  }

  /**
   * Returns the conversions of the next table to be converted.
   * This method is thread-safe.
   *
   * @return a List of ConversionProcedureInvocation objects, or null if there are
   * no more invocations (meaning the caller should stop asking)
   */
  protected synchronized List<ConversionProcedureInvocation> nextTablesConversions()
  {
    // The iterator is created on the first call, so every doInternationalizationConversion call
    // must finish before the first worker asks; adding a table to the TreeMap afterwards would
    // make the iterator throw ConcurrentModificationException.
    if (_conversionsByTableItr == null)
      _conversionsByTableItr = _conversionsByTable.values().iterator();
    if (_conversionsByTableItr.hasNext())
      return _conversionsByTableItr.next();
    else
      return null;
  }

  /**
   * Creates or replaces the code entities of one type listed in schema.xml, or scans the type's
   * directory when the list is null or empty. Listed elements that pass _schemaElementPredicate
   * are resolved to files. For types where the schema asks both for an advance drop of all
   * entities and for a drop before replace, every filtered entity is dropped first and then
   * created without a per-file drop.
   */
  protected void updateEntities(DbSchema.EntityType entityType, List<SchemaElementDefinition> schemaElements)
      throws IOException, SQLException
  {
    if(null != schemaElements && !schemaElements.isEmpty())
    {
      List<File> sqlFiles = FluentIterable.from(schemaElements).filter(_schemaElementPredicate)
                                          .transform(_toSqlFile).toList();
      // When dropAll is true but drop-before-replace is false, nothing is dropped up front and
      // executeEntitySql is still told not to drop.
      boolean dropAll = _dbSchema.entityTypeRequiresAdvanceDropAll(entityType);
      if(dropAll && _dbSchema.entityRequiresDropBeforeReplace(entityType))
      {
        /*no circular dependency for drop order, drop them all*/
        for(File sqlFile: sqlFiles)
        {
          String entityName = getEntityName(sqlFile);
          _dbSchema.dropEntity(entityName, entityType);
        }
      }

      // A missing file is only detected here, after any advance drops have already run, and it
      // aborts the loop with IOException.
      for(File sqlFile : sqlFiles)
      {
        if(sqlFile.exists())
        {
          executeEntitySql(entityType, sqlFile, !dropAll);
        }
        else
        {
          //If we reach here, the file specified in the schema.xml is missing
          throw new IOException("Unable to find SQL file " + sqlFile);
        }
      }
    }
    else
    {
      /*
       * If schemaElements is not provided, the old fashion method is used
       * to search all sql files in the entity folders.
       */
      updateEntities(entityType);
    }
  }

  /**
   * Directory-scanning form: in each schema directory it reads the folder named by DIR_MAPPING
   * plus the suffix. Files named in creation-order.txt run first, in listed order across all
   * directories, then every other file in the folders. For example, with creation-order.txt
   * listing b.sql then a.sql and files a.sql, b.sql and c.sql, the order is b, a, then c. Non-SQL
   * entries, creation-order.txt among them, are ignored by executeEntitySql.
   */
  private void updateEntities(DbSchema.EntityType entityType)
          throws IOException, SQLException {

    String dirName = DIR_MAPPING.get(entityType) + _fileNameSuffix;
    if(dirName != null)
    {
      List<File> preCreateList = new ArrayList<File>();
      List<File> entityFiles = new ArrayList<File>();
      for(File schemaDir : _schemaDirs)
      {
        File entitiesDir = new File(schemaDir, dirName);
        if(entitiesDir.exists())
        {
          File creationOrderFile = new File(entitiesDir, "creation-order.txt");
          if(creationOrderFile.exists())
          {
            BufferedReader buffReader = new BufferedReader(new FileReader(creationOrderFile));
            try
            {
              String sTmp = "";
              while(sTmp != null)
              {
                sTmp = buffReader.readLine();
                if(sTmp != null)
                {
                  // Lines are trimmed and resolved against the same folder; a name with no
                  // matching file is silently left out of the order.
                  File tempFile = new File(entitiesDir, sTmp.trim());
                  if(tempFile.exists())
                  {
                    preCreateList.add(tempFile);
                  }
                }
              }
            }
            finally
            {
              if(buffReader != null)
              {
                buffReader.close();
              }
            }
          }

          // All folder entries are collected, including those already listed for pre-creation, and
          // the set below prevents running those twice. File.listFiles guarantees no order, so
          // files missing from the order file run in no fixed sequence.
          entityFiles.addAll(Arrays.asList(entitiesDir.listFiles()));
        }
      }

      Set<File> preCreatedFileSet = new HashSet<File>();
      for(File entityFile : preCreateList)
      {
        executeEntitySql(entityType, entityFile, true);
        preCreatedFileSet.add(entityFile);
      }
      for(File entityFile : entityFiles)
      {
        if(!preCreatedFileSet.contains(entityFile))
        {
          executeEntitySql(entityType, entityFile, true);
        }
      }
    }
  }

  /**
   * Returns the same Properties object the constructor modified, not a copy.
   */
  protected Properties getProperties()
  {
    return _bbConfigProps;
  }

  /**
   * Runs one entity file if its name, lower-cased and stripped of the suffix, ends in .sql or
   * counts as a template; other files are ignored silently. Templates get their @@ tokens
   * substituted first. The entity is created only when _replaceExisting is set or the schema says
   * it needs replacing, and dropBeforeCreate lets a caller that has already dropped everything
   * skip the per-entity drop.
   */
  protected void executeEntitySql(DbSchema.EntityType entityType, File entityFile, boolean dropBeforeCreate)
      throws IOException, SQLException
  {
    String fileName = getEntityFilename(entityFile);
    if(fileName.endsWith(SQL_EXT) || isSqlTemplate(fileName))
    {
      String entityName = getEntityName(entityFile);
      String entityBody = MiscUtil.readStringFromFile(entityFile);
      if(isSqlTemplate(fileName))
      {
        entityBody = substituteDynamicParams(entityBody);
      }

      if(_replaceExisting || _dbSchema.entityRequiresReplace(entityType, entityName))
      {
        if(dropBeforeCreate && _dbSchema.entityRequiresDropBeforeReplace(entityType))
        {
          _dbSchema.dropEntity(entityName, entityType);
        }
        logDebug("creating/replacing " + entityType + " " + entityName);
        _dbSchema.executeCreateEntitySql(entityType, entityName, entityBody);
      }
      else
      {
        logInfo(String.format("%s: skipping %s because it already exists in %s", entityName, entityType.name(), _dbSchema.getDbType().getCodeSchemaName()));
      }
    }
  }

  /**
   * Removes .sql or .sql.template from the normalised file name, so my_view.sql.template gives
   * my_view; a name with neither ending yields null.
   */
  private String getEntityName(File entityFile)
  {

    String entityName = null;
    String fileName=getEntityFilename(entityFile);
    if(fileName.endsWith(SQL_EXT))
    {
      entityName = fileName.substring(0, fileName.length() - SQL_EXT.length());
    }
    else if(fileName.endsWith(SQL_TEMPLATE_EXT))
    {
      entityName = fileName.substring(0, fileName.length() - SQL_TEMPLATE_EXT.length());
    }

    return entityName;
  }
  /**
   * Lower-cases the name and then strips the configured suffix when the name ends with it; with
   * suffix _x, Foo.SQL_x becomes foo.sql.
   */
  private String getEntityFilename(File entityFile)
  {
    String fileName = entityFile.getName().toLowerCase();
    if(fileName.endsWith(_fileNameSuffix))
    {
      fileName = fileName.substring(0, fileName.length() - _fileNameSuffix.length());
    }
    return fileName;
  }

  private String buildDbLinkConnectionString(boolean statsSchema, boolean allowWrite)
  {
    String targetDb;
    String sourceUser;
    if(statsSchema)
    {
      targetDb = "@@runtime.db.stats.name@@";
      sourceUser = allowWrite ? "@@runtime.db.stats.name@@"
              : "@@runtime.db.name@@";
    }
    else
    {
      targetDb = "@@runtime.db.default_vi@@";
      sourceUser = allowWrite ? "@@runtime.db.default_vi@@"
              : "@@runtime.db.name@@";
    }

    // Spaces in the password are escaped with a backslash, so a b becomes a\ b and stays one value
    // in the space-separated key=value string.
    final String ESCAPED_SPACE = "\\ ";
    String escapedPassword = _dbSchema.getSchemaPassword().replace(" ",
        ESCAPED_SPACE);

    String port = _bbConfigProps.getProperty("bbconfig.database.server.portnumber");

    return "dbname=" + targetDb + " user=" + sourceUser + " password="
        + escapedPassword + " port=" + port + "@@runtime.db.schema_path_option@@";
  }

  /**
   * Replaces @@ tokens in template SQL in a fixed order: db-link strings first, since they contain
   * other tokens, then bbuid, schema names, default instance, code schema name, schema path
   * option, search-path statements and tablespace names. Absent values become empty strings,
   * except bbuid, whose token stays in the text when no bbuid was given.
   */
  protected String substituteDynamicParams(String sql)
  {
    sql = sql
              // VI Containers read runtime.db.name
        .replace("@@runtime.db.dblink.vi.read@@",
            buildDbLinkConnectionString(false, false))
              // VI Container writes runtime.db.name
        .replace("@@runtime.db.dblink.vi.write@@",
            buildDbLinkConnectionString(false, true))
        .replace("@@runtime.db.dblink.stats.read@@",
            buildDbLinkConnectionString(true, false))
        .replace("@@runtime.db.dblink.stats.write@@",
            buildDbLinkConnectionString(true, true))
        ;

    if (_bbuid != null)
    {
      sql = sql.replace("@@runtime.bbuid@@", _bbuid);
    }
    sql = sql.replace("@@runtime.db.name@@", _dbSchema.getSchemaName());
    sql = sql.replace("@@runtime.db.stats.name@@", _dbSchema.getStatsSchemaName());
    sql = sql.replace("@@runtime.db.default_vi@@",
        _bbConfigProps.getProperty(TEMPLATE_DEFAULT_VI));

    String codeSchemaName = _dbSchema.getDbType().getCodeSchemaName();
    if(codeSchemaName == null)
    {
      codeSchemaName = "";
    }
    sql = sql.replace("@@runtime.db.code_schema_name@@", codeSchemaName);

    // A non-null option is prefixed with a space so it stays separate from the port value in
    // db-link strings; null simply removes the token.
    String schemaPathOption = _dbSchema.getDbType().getDML().getSchemaPathOption(false);
    if (schemaPathOption == null)
      schemaPathOption = "";
    else
      schemaPathOption = " " + schemaPathOption;
    sql = sql.replace("@@runtime.db.schema_path_option@@", schemaPathOption);

    // Both search-path statements gain a terminating semicolon; when there is no code-first path
    // SQL both tokens are removed, and the data-first SQL is not requested at all.
    String codeFirstSchemaPath = _dbSchema.getDbType().getDML().getSchemaPathSql(true);
    String dataFirstSchemaPath;
    if(codeFirstSchemaPath == null)
    {
      codeFirstSchemaPath = "";
      dataFirstSchemaPath = "";
    }
    else
    {
      codeFirstSchemaPath += ";";
      dataFirstSchemaPath = _dbSchema.getDbType().getDML().getSchemaPathSql(false) + ";";
    }

    sql = sql.replace("@@runtime.db.set_search_path_code_first@@", codeFirstSchemaPath);
    sql = sql.replace("@@runtime.db.set_search_path_data_first@@", dataFirstSchemaPath);

    String dataTablespaceName = "";
    String indexTablespaceName = "";

    // Tablespace names are computed from the data and index directories in the config only for
    // schemas implementing TablespaceSchema; other schemas get empty names.
    if(_dbSchema instanceof TablespaceSchema)
    {
      TablespaceSchema tablespaceSchema = (TablespaceSchema) _dbSchema;
      String dataDir = _bbConfigProps.getProperty("bbconfig.database.datadir");
      String indexDir = _bbConfigProps.getProperty("bbconfig.database.indexdir.oracle");

      dataTablespaceName = tablespaceSchema.getDataTablespaceName(dataDir, indexDir);
      indexTablespaceName = tablespaceSchema.getIndexTablespaceName(dataDir, indexDir);
    }

    sql = sql.replace("@@runtime.db.data_tablespace@@", dataTablespaceName);
    sql = sql.replace("@@runtime.db.index_tablespace@@", indexTablespaceName);
      
    return sql;
  }

  /**
   * Diffs one desired table against the live definition. An existing table with no columns is
   * treated as absent and created whole. Otherwise each desired column is added when missing or,
   * when present, has its type, nullability, default, check constraint and sequence cache
   * reconciled. Columns that only the database has are left untouched.
   */
  protected void updateTableAndColumns(DbSchema dbSchema, TableDefinition desiredTableDef)
      throws SQLException
  {
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();
    if (currentColumns.isEmpty())
    {
      // The current table doesn't have any columns, so create it.
      logDebug("creating table " + desiredTableDef.getTableName());
      dbSchema.createTable(desiredTableDef);
    }
    else
    {
      // The table exists
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
      logDebug("updating table " + desiredTableDef.getTableName() + ", " + desiredColumns.size() + " column(s)");
      for (ColumnDefinition desiredColumn : desiredColumns)
      {
        // Columns not available for the database type are skipped, except in a
        // DataWarehouseSchema, which processes every column.
        if (!desiredColumn.isAvailable(_dbSchema.getDbType())
                  && !(dbSchema instanceof DataWarehouseSchema))
          continue;
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        if (currentColumn == null)
        {
          // If there's no corresponding current column, add the
          // column
          StringBuilder logMessage = new StringBuilder();
          logMessage.append("altering table ").append(desiredTableDef.getTableName()).append(" adding column ")
              .append(desiredColumn.getColumnName()).append(" as ")
              .append(dbSchema.getImplDataType(desiredColumn.getDataType()))
              .append(desiredColumn.isNullable() ? " NULL" : " NOT NULL");
          // The default is logged even when it is null, and then appears as the text null.
          logMessage.append(" DEFAULT ").append(desiredColumn.getDefaultValue());
          logDebug(logMessage.toString());
          dbSchema.addColumn(desiredColumn);

          SequenceDefinition desiredSequence = desiredColumn.getSequence();
          // A sequence is created with the added column only when the column is an identity and
          // has a sequence definition.
          if(desiredColumn.isIdentity() && null != desiredSequence)
          {
            dbSchema.createSequences(Arrays.asList(desiredSequence), this);
          }
        }
        else
        {
          boolean defaultChanged = false;
          // A null desired default counts as a change only when the database has a default and the
          // column type is not rowversion; for example, a desired null against a current default
          // of 0 on an int column triggers an alter.
          if (desiredColumn.getDefaultValue() != null)
          {
            defaultChanged = !desiredColumn.getDefaultValue().equals(currentColumn.getDefaultValue());
          }
          else
          {
            defaultChanged = currentColumn.getDefaultValue() != null
                && !"rowversion".equalsIgnoreCase(desiredColumn.getDataType());
          }

          // Data warehouse schemas never alter existing columns here, even when type, nullability
          // or default differ.
          if ((defaultChanged || needColumnConversion(dbSchema, currentColumn, desiredColumn)) && !(dbSchema instanceof DataWarehouseSchema))
          {
            alterColumnDefinition(desiredTableDef.getTableName(),
                dbSchema, currentColumn, desiredColumn);
          }

          // check the check value constraint
          boolean dropCkConst = false;
          boolean addCkConst = false;
          // desired no ck cons and current ck cons ==> drop ck cons
          if (desiredColumn.getCheckValueConstraint() == null
                    && currentColumn.getCheckValueConstraint() != null)
          {
            dropCkConst = true;
          }
          // add a new Check constraint only when current has none
          else if (desiredColumn.getCheckValueConstraint() != null
              && currentColumn.getCheckValueConstraint() == null)
          {
            addCkConst = true;
          }
          else if (desiredColumn.getCheckValueConstraint() != null
              && currentColumn.getCheckValueConstraint() != null)
          {
            // check if the values differ and si we need to drop
            // and add a new constraint
            boolean constsDiffer = false;

            // Constraints differ when the counts of accepted values differ or when any desired
            // value is missing from the current set. Equal value sets with different names are
            // renamed instead of rebuilt: current values A,B named ck1 and desired B,A named ck2
            // lead to a rename only.
            if (desiredColumn.getCheckValueConstraint().getAcceptedValues().size() != currentColumn
                .getCheckValueConstraint().getAcceptedValues().size())
            {
              constsDiffer = true;
            }
            else
            {
              CheckValueConstraint cvConst = desiredColumn
                  .getCheckValueConstraint();
              for (CheckValueConstraint.AcceptedValue acceptedValue : cvConst.getAcceptedValues())
              {
                if (!currentColumn.getCheckValueConstraint()
                    .getAcceptedValues().contains(acceptedValue))
                {
                  constsDiffer = true;
                }
              }
              // now check the names of the check constraint
              String currentConstName = currentColumn
                  .getCheckValueConstraint().getConstraintName();
              String desiredConstName = desiredColumn
                  .getCheckValueConstraint().getConstraintName();
              if (!constsDiffer && !currentConstName.equalsIgnoreCase(desiredConstName))
              {
                dbSchema.renameConstraint(currentColumn
                    .getCheckValueConstraint(), desiredColumn
                    .getCheckValueConstraint());
              }
            }
            // Differing constraints are replaced by a drop followed by an add.
            addCkConst = constsDiffer;
            dropCkConst = constsDiffer;
          }
          if (dropCkConst)
          {
            dbSchema.dropConstraint(currentColumn
                .getCheckValueConstraint());
          }
          if (addCkConst)
          {
            dbSchema.addConstraint(desiredColumn
                .getCheckValueConstraint());
          }

          SequenceDefinition desiredSequence = desiredColumn.getSequence();
          if(null != desiredSequence)
          {
            SequenceDefinition currentSequence = currentColumn.getSequence();
            //since we change cache size on SequenceDefinition
            //see if our current sequence and desired one
            //have the same name
            if (null != currentSequence
                    && StringUtil.isEqual(currentSequence.getSequenceName(),desiredSequence.getSequenceName())
                    && !StringUtil.isEqual(currentSequence.getSequenceCache(),desiredSequence.getSequenceCache()))
            {
              //desiredSequence gets assigned to table using the same sequence name but different cache size
              dbSchema.alterSequenceDefinition(desiredSequence);
            }
          }
        }
      }
    }
  }

  /**
   * A nullability difference always needs conversion. For id and bigid no type comparison is made.
   * Any other type compares the schema's implementation type with the current one by exact,
   * case-sensitive string equality.
   */
  protected boolean needColumnConversion(DbSchema dbSchema, ColumnDefinition currentColumn,
                                         ColumnDefinition desiredColumn)
  {
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      // we're always converting when the not-null constraint differs
      return true;
    }
    else
    {
      if (!"id".equals(desiredColumn.getDataType()) && !"bigid".equals(desiredColumn.getDataType()))
      {
        // either the data types are different
        return !dbSchema.getImplDataType(desiredColumn.getDataType()).equals(currentColumn.getImplDataType());
      }
      else
      {
        // The desiredColumn data type is id or bigid, and we're expecting that
        // the currentTableDef's data type is equivalent.
        return false;
      }
    }
  }

  /**
   * Logs and times the change, then lets the schema alter the column. When the SQLException
   * message contains ORA-01440, the cnv_between_numeric procedure is called at once with the
   * table, the column and the new implementation type, and the cached table definition is cleared
   * so that later steps re-read it. Any other SQLException propagates.
   */
  protected void alterColumnDefinition(String tableName, DbSchema dbSchema, ColumnDefinition currentColumn,
                                       ColumnDefinition desiredColumn) throws SQLException
  {
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("altering table ").append(tableName).append(" altering column ").append(desiredColumn.getColumnName()).append(" from ").append(currentColumn.getImplDataType()).append(currentColumn.isNullable() ? " NULL" : " NOT NULL");
    logMessage.append(" DEFAULT ").append(currentColumn.getDefaultValue());
    logMessage.append(" to ").append(dbSchema.getImplDataType(desiredColumn.getDataType())).append(desiredColumn.isNullable() ? " NULL" : " NOT NULL");
    logMessage.append(" DEFAULT ").append(desiredColumn.getDefaultValue()).append(" (").append(dbSchema.getImplDefaultValue(desiredColumn.getDefaultValue())).append(")");

    startTiming(logMessage.toString());
    try
    {
      dbSchema.alterColumn(desiredColumn, currentColumn);
    }
    catch (SQLException sqle)
    {
      if (sqle.getMessage().contains("ORA-01440"))
      {
        // The column must be empty to be altered, so convert it with a stored procedure instead.
        ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();
        cpi.tableName = desiredColumn.getTableName().toLowerCase();
        cpi.columnName = desiredColumn.getColumnName().toLowerCase();
        cpi.inParameterNames.add("table_name");
        cpi.inParameterNames.add("column_name");
        cpi.inParameterNames.add("new_data_type");
        cpi.inParameterValues.add(tableName);
        cpi.inParameterValues.add(desiredColumn.getColumnName());
        cpi.inParameterValues.add(dbSchema.getImplDataType(desiredColumn.getDataType()));
        cpi.procedureName = "cnv_between_numeric";
        cpi.logMessage = logMessage.toString();
        _dbSchema.executeStoredProcedure(cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
        _dbSchema.clearTableDefinitionByName(tableName);
      }
      else
        throw sqle;
    }
    stopTiming();
  }

  /**
   * Tables with no columns and desired columns missing from the database are skipped, since
   * updateTableAndColumns later creates them with the desired type; every existing column goes to
   * doInternationalizationConversion.
   */
  protected void internationalizeTable(DbSchema dbSchema, TableDefinition desiredTableDef) throws SQLException
  {
    TableDefinition currentTableDef = dbSchema.getTableDefinitionByName(desiredTableDef.getTableName());
    List<ColumnDefinition> currentColumns = currentTableDef.getColumnDefinitions();
    if (currentColumns.size() == 0)
    {
      // The current table is missing, do nothing
    }
    else
    {
      logInfo("checking table " + desiredTableDef.getTableName() + " is internationalized");
      List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
      for (ColumnDefinition desiredColumn : desiredColumns)
      {
        ColumnDefinition currentColumn = currentTableDef.getColumnDefinition(desiredColumn.getColumnName());
        if (currentColumn == null)
          continue; // if there's no current column, do nothing
        else
        {
          doInternationalizationConversion(dbSchema, currentTableDef, currentColumn, desiredColumn);
        }
      }
    }
  }

  /**
   * For each available desired index, finds current indexes that match by name or by column set.
   * An equal match means nothing needs creating; every non-equal match is dropped and removed from
   * the current definition's index list. The desired index is created only when no equal match was
   * found, so one equal match suppresses creation while any other matches are still dropped.
   */
  protected void updateIndexes(DbSchema schema, TableDefinition desiredTableDef)
      throws SQLException {
    List<IndexDefinition> indexes = desiredTableDef.getIndexDefinitions();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(desiredTableDef
        .getTableName());

    for (IndexDefinition index : indexes)
    {
      if(!index.isAvailable(schema.getDbType())) continue;
      List<IndexDefinition> matchingIndexes = getIndexesOnSameColumnSet(currentTableDef,
          index);

      boolean needToCreate = true;
      for (IndexDefinition matchingIndex : matchingIndexes)
      {
        if(matchingIndex.equals(index))
        {
          needToCreate = false;
        }
        else
        {
          logInfo(String.format("index %s differs from matching index %s", safeString(index
              .toString()), safeString(matchingIndex.toString())));

          startTiming(String.format("dropping index [%s] on %s",
              index.getIndexName(), index.getTableName()));

          schema.dropIndex(matchingIndex);
          currentTableDef.getIndexDefinitions().remove(matchingIndex);
          stopTiming();
        }
      }

      if(needToCreate)
      {

        startTiming(String.format("creating index [%s] on %s", safeString(index
            .getIndexName()), index.getTableName()));
        schema.createIndex(index);
        stopTiming();
      }

    }
  }

  /**
   * A case-insensitive name match counts regardless of columns. Otherwise key and include column
   * lists must have equal lengths and equal names position by position, ignoring case. An index on
   * (a,b) thus matches a current index on (A,B), but not one on (b,a) or one on (a,b) with an
   * extra included column.
   */
  protected List<IndexDefinition> getIndexesOnSameColumnSet(TableDefinition tableDef,
                                                            IndexDefinition index)
  {
    List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
    for (IndexDefinition currentIndexDef : tableDef
        .getIndexDefinitions())
    {
      boolean matchFound = true;
      // matching names automatically means matching index
      // (this also avoids any errors on drops later)
      if (index.getIndexName().equalsIgnoreCase(currentIndexDef.getIndexName()))
      {
        matchFound = true;
      }
      else if (index.getColumnReferences().size() != currentIndexDef
          .getColumnReferences().size())
      {
        matchFound = false;
      }
      // different included columns
      else if (index.getIncludeColumnReferences().size() != currentIndexDef
          .getIncludeColumnReferences().size())
      {
        matchFound = false;
      }
      else
      {
        // check if they're all the same columns
        for (int i = 0; i < index.getColumnReferences().size(); i++)
        {
          if (!index
              .getColumnReferences()
              .get(i)
              .getName()
              .equalsIgnoreCase(
                  currentIndexDef.getColumnReferences().get(i).getName()))
          {
            matchFound = false;
          }
        }
        // different included columns
        for (int i = 0; i < index.getIncludeColumnReferences().size(); i++)
        {
          if (!index
              .getIncludeColumnReferences()
              .get(i)
              .getName()
              .equalsIgnoreCase(
                  currentIndexDef.getIncludeColumnReferences().get(i).getName()))
          {
            matchFound = false;
          }
        }
      }
      if (matchFound)
      {
        indexes.add(currentIndexDef);
      }
    }
    return indexes;
  }

  /**
   * returns the current constraints whose column references match those of the given constraint
   */
  protected List<? extends Constraint> getConstraintsOnSameColumnSet(
                                                                     List<? extends Constraint> currentConstraints,
                                                                     Constraint constToMatch)
  {
    List<Constraint> matchingConstraints = new ArrayList<Constraint>();
    for (Constraint currentConst : currentConstraints)
    {
      boolean matchFound = true;
      if (constToMatch.getColumnReferences().size() != currentConst
          .getColumnReferences().size())
      {
        matchFound = false;
      }
      else if (constToMatch instanceof ForeignKeyConstraint
          && currentConst instanceof ForeignKeyConstraint)
      {
        ForeignKeyConstraint fkConstToMatch = (ForeignKeyConstraint) constToMatch;
        ForeignKeyConstraint fkCurrentConst = (ForeignKeyConstraint) currentConst;
        if(fkConstToMatch.getOnDelete() != fkCurrentConst.getOnDelete())
        {
          matchFound = false;
        }
      }

      if(matchFound)
      {

        // check if they're all the same columns
        for (int i = 0; i < constToMatch.getColumnReferences().size(); i++)
        {
          if (!constToMatch.getColumnReferences().get(i).equals(
              currentConst.getColumnReferences().get(i)))
          {
            matchFound = false;
          }
        }
      }
      if(matchFound)
      {
        matchingConstraints.add(currentConst);
      }
    }
    return matchingConstraints;
  }
  
  /**
   * Compares names exactly and case-sensitively; updateForeignKeys passes the result on to
   * addConstraint.
   */
  protected boolean isConstraintNameDuplicated(
          List<? extends Constraint> currentConstraints,
          Constraint constToMatch)
  {
    for (Constraint currentConst : currentConstraints)
    {
      if(currentConst.getConstraintName().equals(constToMatch.getConstraintName()))
        return true;
    }
    return false;
  }

  /**
   * Returns the text between the first ( and the first ), so nvarchar(255) gives 255; a type
   * without parentheses makes substring throw StringIndexOutOfBoundsException.
   */
  protected String getLengthFromDataType(String dataType)
  {
    return dataType.substring(dataType.indexOf("(") + 1, dataType.indexOf(")"));
  }

  /**
   * Runs install hooks listed in schema.xml. Nothing runs without a webapp directory or with an
   * empty list, and unlike executeCustomSql there is no directory fallback. Each element must be
   * available for the database type and applicable to the previous version, and the updater must
   * be marked signed. Any failure while loading or running a hook stops the loop and is rethrown
   * as B2DbInstallHookException.
   */
  protected void executeJVMRunnable(List<SchemaElementDefinition> schemaElements)
      throws B2DbInstallHookException
  {
    if (null == _webappDir || CollectionUtils.isEmpty(schemaElements))
    {
      return;
    }

    for(SchemaElementDefinition element : schemaElements)
    {
      String fullyQualifiedClassName = element.getName();
      if(!element.isAvailable(_dbSchema.getDbType()))
      {
        logDebug("Skip executing JVM runnable (B2DbInstallHook): "
                     + fullyQualifiedClassName
                     + " since it is not available for the database type.");
      }
      else if(!element.isApplicableForVersion(getPreviousVersion()))
      {
        logDebug("Skip executing JVM runnable (B2DbInstallHook): "
                     + fullyQualifiedClassName
                     + " since it is not applicable to the target Leran version.");
      }
      else if(!_signed)
      {
        // An unsigned source logs at error level and moves on to the next element rather than
        // failing the update.
        logError("Skip executing JVM runnable (B2DbInstallHook): "
                    + fullyQualifiedClassName
                    + " since it's from an unsigned B2.");
      }
      else
      {
        logDebug("Executing JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName);
        try
        {
          startTiming("JVM runnable (B2DbInstallHook): " + fullyQualifiedClassName);
          // Each run loads the class again through a new class loader.
          loadB2DbInstallHook(fullyQualifiedClassName, _dbSchema, _webappDir, _bbConfigProps).run();
          stopTiming();
        }
        catch (Exception e)
        {
          throw new B2DbInstallHookException("Failed to execute JVM runnable (B2DbInstallHook): "
                                                 + fullyQualifiedClassName, e);
        }
      }
    }
  }

  /**
   * Loads the hook class through a new ExtensionClassLoader over the webapp directory and unique
   * handle, and instantiates it with its no-argument constructor. Pre-install hooks get the webapp
   * directory and properties; post-install hooks also get the schema; a hook of any other type
   * comes back without injection. Every failure, including a class that is not a B2DbInstallHook,
   * is wrapped as B2DbInstallHookException.
   */
  protected B2DbInstallHook loadB2DbInstallHook(String fullyQualifiedClassName, DbSchema dbSchema,
                                                File webappDir, Properties bbConfigProps)
      throws Exception
  {
    try
    {
      ExtensionClassLoader extClassLoader =
          new ExtensionClassLoader(getClass().getClassLoader(), _webappDir, _uniqueHandle);
      Class<?> clazz = ReflectionUtil.findClassByName(fullyQualifiedClassName, extClassLoader);
      B2DbInstallHook b2DbInstallHook = (B2DbInstallHook) clazz.newInstance();
      if (B2DbInstallHook.B2DbInstallHookType.PreInstall == b2DbInstallHook.getHookType())
      {
        B2DbPreInstallHook b2DbPreInstallHook = (B2DbPreInstallHook) b2DbInstallHook;
        b2DbPreInstallHook.setWebappDir(webappDir);
        b2DbPreInstallHook.setBbConfigProps(bbConfigProps);
        b2DbInstallHook = b2DbPreInstallHook;
      }
      else if (B2DbInstallHook.B2DbInstallHookType.PostInstall == b2DbInstallHook.getHookType())
      {
        B2DbPostInstallHook b2DbPostInstallHook = (B2DbPostInstallHook) b2DbInstallHook;
        b2DbPostInstallHook.setDbSchema(dbSchema);
        b2DbPostInstallHook.setWebappDir(webappDir);
        b2DbPostInstallHook.setBbConfigProps(bbConfigProps);
        b2DbInstallHook = b2DbPostInstallHook;
      }

      return b2DbInstallHook;
    }
    catch (Exception e)
    {
      throw new B2DbInstallHookException("Failed to load JVM runnable (B2DbInstallHook): "
                                             + fullyQualifiedClassName, e);
    }
  }

  /**
   * Runs custom SQL scripts listed in schema.xml, or those in the folder's manifest when the list
   * is null or empty. An element runs when it is available and applicable, or when it is marked
   * for data warehouse replication and the database type is a DataWarehouseDbType. Each file is
   * split into statements by MiscUtil.readSqlFromFile. A listed file that does not exist raises
   * IOException.
   */
  protected void executeCustomSql(String dirName, List<SchemaElementDefinition>schemaElements)
      throws IOException, SQLException
  {
    if(null != schemaElements && !schemaElements.isEmpty())
    {
      for(SchemaElementDefinition element : schemaElements)
      {
        if((element.isAvailable(_dbSchema.getDbType()) && element.isApplicableForVersion(getPreviousVersion()))
           ||(element.getReplicateToDataWarehouse() && _dbSchema.getDbType() instanceof DataWarehouseDbType))
        {
          logDebug("executing SQL script: " + dirName + "/" + element.getName());
          File sqlFile = getCustomSqlFile(element.getDir(), element.getName());
          if(sqlFile.exists())
          {
            List<String> sqlCommands = MiscUtil.readSqlFromFile(this, sqlFile, _bbConfigProps);
            int stmtCount = 0;
            for(String sql : sqlCommands)
            {
              stmtCount++;
              startTiming("script: " + dirName + "/" + sqlFile.getName() + " part " + stmtCount);
              try
              {
                _dbSchema.executeSQL(sql);
              }
              catch (Exception e)
              {
                // A failing statement aborts the whole run unless the element allows continuing;
                // in that case it is logged and the next statement still runs.
                if(!element.getContinueWithException())
                {
                  throw e;
                }
                else
                {
                  logError("The following sql script from file " + sqlFile.getName() + " is failed being executed.");
                  logError(sql);
                  logError("The exception is ");
                  logError(e);
                }
              }
              stopTiming();
            }
          }
          else
          {
            //If we reach here, the file specified in the schema.xml is missing
            throw new IOException("Unable to find SQL file " + sqlFile);
          }
        }
        else
        {
          logDebug("Skip executing SQL script: " + dirName + "/" + element.getName() + " since it is not available/applicable");
        }
      }
    }
    else
    {
      /*
       * If schemaElements is not provided, the old fashion method is used
       * to search all sql files in dir manifest.txt.
       */
      executeCustomSql(dirName);
    }
  }

  /**
   * Manifest form: reads manifest.txt in the named folder of each schema directory, skipping lines
   * that start with # and blank lines, and resolves each name through getCustomSqlFile; names
   * without a file are dropped silently. All files are collected before any runs, in directory
   * then manifest order, and statements run with no version check and no continue-on-error
   * handling.
   */
  private void executeCustomSql(String dirName) throws IOException, SQLException {
    List<File> sqlFiles = new ArrayList<File>();
    for (File schemaDir : _schemaDirs) {
      File dir = new File(schemaDir, dirName);
      if (!dir.exists())
        continue;

      File manifest = new File(dir, "manifest.txt");
      if (!manifest.exists())
        continue;

      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(manifest));
        String strLine = "";
        while (strLine != null) {
          strLine = br.readLine();
          if (strLine != null && !strLine.startsWith("#")) {
            String sqlFileName = strLine.trim();
            if (!sqlFileName.equals("")) {
              File sqlFile = getCustomSqlFile(dir, sqlFileName);
              if (sqlFile.exists())
                sqlFiles.add(sqlFile);
            }
          }
        }
      } finally {
        IOUtil.silentClose(br);
      }
    }

    for (File sqlFile : sqlFiles) {
      logDebug("executing SQL script: " + dirName + "/" + sqlFile.getName());
      List<String> sqlCommands = MiscUtil.readSqlFromFile(this, sqlFile, _bbConfigProps);
      int stmtCount = 0;
      for (String sql : sqlCommands) {
        stmtCount++;
        startTiming("script: " + dirName + "/" + sqlFile.getName() + " part " + stmtCount);
        _dbSchema.executeSQL(sql);
        stopTiming();
      }
    }
  }

  /**
   * Looks for a suffixed variant first: with suffix _alt, folder views and name a.sql it tries
   * views/a.sql_alt, then views_alt/a.sql, and otherwise returns views/a.sql even when that file
   * does not exist, leaving the existence check to callers.
   */
  protected File getCustomSqlFile(File dir, String filename)
  {
    File sqlFile = new File(dir, filename + _fileNameSuffix);
    if(sqlFile.exists())
    {
      return sqlFile;
    }

    sqlFile = new File(dir + _fileNameSuffix, filename);
    if(sqlFile.exists())
    {
      return sqlFile;
    }

    return new File(dir, filename);
  }

  /**
   * Picks a conversion procedure by matching the current and desired implementation types against
   * the cached type names as prefixes, and the first matching rule wins. Conversions from text or
   * varchar to nvarchar also pass the new length parsed from the desired data type. When no rule
   * matches nothing is queued. A match is appended to its table's list, and restricting indexes
   * and constraints on the column are dropped at once, before any conversion runs.
   */
  private void doInternationalizationConversion(DbSchema dbSchema, TableDefinition currentTableDef,
                                                ColumnDefinition currentColumn, ColumnDefinition desiredColumn)
      throws SQLException
  {
    String desiredImplDataType = dbSchema.getImplDataType(desiredColumn
        .getDataType());
    String currentImplDataType = currentColumn.getImplDataType();
    ConversionProcedureInvocation cpi = new ConversionProcedureInvocation();
    cpi.tableName = desiredColumn.getTableName().toLowerCase();
    cpi.columnName = desiredColumn.getColumnName().toLowerCase();
    cpi.inParameterNames.add("table_name");
    cpi.inParameterNames.add("column_name");
    cpi.inParameterValues.add(desiredColumn.getTableName());
    cpi.inParameterValues.add(desiredColumn.getColumnName());

    if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(IMAGE))
    {
      cpi.procedureName = "cnv_text_to_image";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      cpi.procedureName = "cnv_text_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(TEXT) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      cpi.inParameterNames.add("new_length");
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn
          .getDataType()));
      cpi.procedureName = "cnv_text_to_nvarchar";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT))
    {
      cpi.procedureName = "cnv_varchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(NVARCHAR) && desiredImplDataType.toLowerCase().startsWith(NTEXT)
        && !NTEXT.startsWith(NVARCHAR))
    {
      cpi.procedureName = "cnv_nvarchar_to_ntext";
    }
    else if (currentImplDataType.toLowerCase().startsWith(VARCHAR) && desiredImplDataType.toLowerCase().startsWith(NVARCHAR))
    {
      cpi.inParameterNames.add("new_length");
      cpi.inParameterValues.add(getLengthFromDataType(desiredColumn
          .getDataType()));
      cpi.procedureName = "cnv_varchar_to_nvarchar";
    }

    if (cpi.procedureName == null)
      return;

    StringBuilder logMessage = new StringBuilder();
    logMessage.append("converting datatype on table ").append(currentTableDef.getTableName()).append(" column ").append(
        desiredColumn.getColumnName()).append(" from ").append(
        currentColumn.getImplDataType()).append(" to ").append(
        dbSchema.getImplDataType(desiredColumn.getDataType()));
    cpi.logMessage = logMessage.toString();

    // All conversions of one table stay in one list, so a single worker runs them in order.
    List<ConversionProcedureInvocation> conversions = _conversionsByTable.get(cpi.tableName);
    if (conversions == null)
    {
      conversions = new ArrayList<ConversionProcedureInvocation>();
      _conversionsByTable.put(cpi.tableName, conversions);
    }
    conversions.add(cpi);

    dbSchema.dropRestrictingIndexesAndConstraintsOnColumn(currentTableDef, currentColumn);
  }

  /**
   * Adds the desired primary key when the table has none, then clears the cached table definition
   * so that the unique-constraint and foreign-key steps see it. An existing key is only checked
   * for a different reverse-index setting, which rebuilds the index under the desired constraint
   * name; no other difference is acted on.
   */
  private void updatePrimaryKey(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    PrimaryKeyConstraint pkConst = desiredTableDef.getPrimaryKeyConstraint();
    if(pkConst == null || !pkConst.isAvailable(schema.getDbType()))
    {
      return;
    }
    TableDefinition currentTableDef = schema.getTableDefinitionByName(
        desiredTableDef.getTableName());

    PrimaryKeyConstraint currentPKConst = currentTableDef.getPrimaryKeyConstraint();
    if(currentPKConst == null)
    {
      startTiming(getConstraintCreationMessage(pkConst));
      schema.addConstraint(pkConst);
      schema.clearTableDefinitionByName(desiredTableDef.getTableName());
      stopTiming();
    }
    else if(pkConst.getUseReverseIndex() != currentPKConst.getUseReverseIndex())
    {
      schema.rebuildIndex(pkConst.getConstraintName(), pkConst.getUseReverseIndex());
    }
  }

  /**
   * Builds the timing label: creating foreign key [fk_a] on t, or creating primary key on t when
   * the name was generated, while any other subclass is called constraint. A null constraint fails
   * at once in Preconditions.checkNotNull.
   */
  private String getConstraintCreationMessage(Constraint constraint)
  {
    Preconditions.checkNotNull(constraint);

    String constraintName = "constraint";
    if(constraint instanceof PrimaryKeyConstraint)
    {
      constraintName = "primary key";
    }
    else if (constraint instanceof UniqueConstraint)
    {
      constraintName = "unique constraint";
    }
    else if (constraint instanceof ForeignKeyConstraint)
    {
      constraintName = "foreign key";
    }

    String message;
    if(constraint.isNameGenerated())
    {
      message = String.format("creating %s on %s",constraintName, constraint.getTableName());
    }
    else
    {
      message = String.format("creating %s [%s] on %s", constraintName, safeString(constraint.getConstraintName()), constraint.getTableName());
    }

    return message;
  }

  /**
   * Adds each available desired foreign key that has no current counterpart with the same columns
   * and on-delete rule; current keys are never altered or dropped here. The duplicate-name flag
   * tells addConstraint whether a current foreign key already uses the desired name, as happens
   * when the columns or rule changed but the name stayed the same.
   */
  private void updateForeignKeys(DbSchema schema, TableDefinition desiredTableDef) throws SQLException {
    List<ForeignKeyConstraint> fkConsts = desiredTableDef.getForeignKeyConstraints();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(
        desiredTableDef.getTableName());

    for (ForeignKeyConstraint fkConst : fkConsts)
    {
      if(fkConst.isAvailable(schema.getDbType()))
      {
        // The unchecked cast holds because getConstraintsOnSameColumnSet only returns elements
        // taken from the list passed in.
        List<ForeignKeyConstraint> matchingIndexes = (List<ForeignKeyConstraint>)getConstraintsOnSameColumnSet(
            currentTableDef.getForeignKeyConstraints(), fkConst);
        if(matchingIndexes.isEmpty())
        {
          startTiming(getConstraintCreationMessage(fkConst));
          schema.addConstraint(fkConst,isConstraintNameDuplicated(currentTableDef.getForeignKeyConstraints(), fkConst));
          stopTiming();
        }
      }
    }
  }

  /**
   * Works like updateForeignKeys for unique constraints: matching uses the column list alone, and
   * no duplicate-name flag is passed.
   */
  private void updateUniqueConstraints(DbSchema schema, TableDefinition desiredTableDef) throws SQLException
  {
    List<UniqueConstraint> uqConsts = desiredTableDef.getUniqueConstraints();
    TableDefinition currentTableDef = schema.getTableDefinitionByName(
        desiredTableDef.getTableName());

    for (UniqueConstraint uqConst : uqConsts)
    {
      if(uqConst.isAvailable(schema.getDbType()))
      {
        List<UniqueConstraint> matchingIndexes = (List<UniqueConstraint>)getConstraintsOnSameColumnSet(
            currentTableDef.getUniqueConstraints(), uqConst);
        if(matchingIndexes.isEmpty())
        {
          startTiming(getConstraintCreationMessage(uqConst));
          schema.addConstraint(uqConst);
          stopTiming();
        }
      }
    }
  }

  /**
   * Accepts names that end in .sql.template or contain .sql.template.db- followed by anything, so
   * a.sql.template and a.sql.template.db-x both count.
   */
  public static boolean isSqlTemplate(String fileName)
  {
    return fileName.endsWith(SQL_TEMPLATE_EXT) || fileName.contains(SQL_TEMPLATE_EXT + ".db-");
  }

  /**
   * Holds one stored procedure call: parallel lists of input names and values, the table and
   * column used for grouping and logging, and a timing message. Nothing in this class adds out
   * parameter names, so every call passes an empty list.
   */
  private static class ConversionProcedureInvocation
  {
    private List<String> inParameterNames = new ArrayList<String>();
    private List<String> inParameterValues = new ArrayList<String>();
    private List<String> outParameterNames = new ArrayList<String>();
    private String procedureName = null;
    private String tableName = null;
    private String columnName = null;

    private String logMessage = null;
  }

  /**
   * Worker that repeatedly takes the next table's conversion list and runs its procedures in order
   * on one connection, stopping when the queue is empty or any worker has recorded an
   * SQLException.
   */
  private static class ConversionProcessor implements Runnable
  {
    private DbSchemaUpdater _dbSchemaUpdater;
    private int _threadNumber;


    private ConversionProcessor(DbSchemaUpdater dbSchemaUpdater, int threadNumber)
    {
      _dbSchemaUpdater = dbSchemaUpdater;
      _threadNumber = threadNumber;
    }

    @Override
    public void run()
    {
      DbSchema dbSchema = _dbSchemaUpdater._dbSchema;
      Connection con = null;
      try
      {
        List<ConversionProcedureInvocation> tableConversions = null;

        // Thread 0 borrows the schema's main connection and leaves it open for the rest of the
        // update; the other threads request a separate connection and close it in the finally
        // block.
        if(_threadNumber > 0)
        {
          // get a new connection for this session
          con = dbSchema.getConnection(true);
        }
        else
        {
          con = dbSchema.getConnection();
        }

        while ((_dbSchemaUpdater._conversionException == null)
            && (tableConversions = _dbSchemaUpdater.nextTablesConversions()) != null)
        {
          String tableName = null;
          for (ConversionProcedureInvocation cpi : tableConversions)
          {
            tableName = cpi.tableName;
            _dbSchemaUpdater.startTiming("conversion of " + tableName + "." + cpi.columnName + " processed by " + _threadNumber + ": " + cpi.logMessage);
            dbSchema.executeStoredProcedure(con, cpi.procedureName, cpi.inParameterNames, cpi.inParameterValues, cpi.outParameterNames);
            _dbSchemaUpdater.stopTiming();
          }
          // Clearing the cached definition makes later lookups re-read the converted columns; it
          // is synchronized on the schema because several workers may clear entries at the same
          // time.
          if (tableName != null)
          {
            synchronized(dbSchema)
            {
              dbSchema.clearTableDefinitionByName(tableName); // make this conversion effective
            }
          }
        }
      }
      catch (SQLException sqle)
      {
        // The exception is recorded rather than thrown so that convertColumns can rethrow it on
        // the calling thread after join; other workers see it before taking their next table.
        _dbSchemaUpdater._conversionException = sqle;
      }
      finally
      {
        if(_threadNumber > 0)
        {
          dbSchema.closeConnection(con);
        }
      }
    }
  }

  /**
   * Tables named in ORDINAL_VALUE come first, in the order of their values; all others follow in
   * natural string order. For example, qti_asi_data against zeta gives -100 - 0, so qti_asi_data
   * sorts first, while abc against qti_result_data gives 0 - (-99) = 99, so abc sorts after it.
   */
  private static class TableNameComparator implements Comparator<String>, Serializable
  {
    private static final long serialVersionUID = 0L;
    private static final Map<String, Integer> ORDINAL_VALUE = new HashMap<String, Integer>();

    //these tables are ordered first so their conversions are executed early on
    static {
      ORDINAL_VALUE.put("qti_asi_data",-100);
      ORDINAL_VALUE.put("qti_result_data",-99);
    }

    @Override
    public int compare(String comp1, String comp2) {
      Integer i1 = ORDINAL_VALUE.get(comp1);
      Integer i2 = ORDINAL_VALUE.get(comp2);
      if(i1 == null)
      {
        i1 = 0;
      }
      if(i2 == null)
      {
        i2 = 0;
      }
      if(i1 == 0 && i2 == 0) {
        // both comp1 and comp2 aren't in ORDINAL_VALUE map, it's ok to compare them with natural order
        return  comp1.compareTo(comp2);
      }
      // Once either name has a nonzero value, unlisted names count as 0, so the listed tables with
      // negative values come before them.
      return i1 - i2;
    }
  }

  /**
   * Must be set before update for any hook to run, because executeJVMRunnable returns early while
   * it is null.
   */
  public void setWebappDir(File webappDir)
  {
    _webappDir = webappDir;
  }

  /**
   * Hooks run only after this has been set to true; until then each applicable hook is logged as
   * an error and skipped.
   */
  public void setSigned(boolean signed)
  {
    _signed = signed;
  }

  /**
   * Read every time a hook class is loaded, so it has to be set before update runs the hooks.
   */
  public void setUniqueHandle(String uniqueHandle)
  {
    _uniqueHandle = uniqueHandle;
  }
}
