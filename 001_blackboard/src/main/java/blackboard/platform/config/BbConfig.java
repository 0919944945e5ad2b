package blackboard.platform.config;

import blackboard.platform.api.PublicAPI;

/**
 * A Collection of all the configuration file entry keys. Note: the properties
 * in this file, and the corresponding values are specific to the installation of
 * blackboard on a given server.
 */
@PublicAPI
public class BbConfig
{

  /**
   * Create a new BbConfig object.
   */
  public BbConfig()
  {

  }

  /**
   * Every constant here is a compile-time constant string, so the compiler copies its value into
   * each class that uses it. A changed value reaches callers only after they are recompiled. The
   * values are configuration entry keys matched as exact strings, so the text, including case, is
   * what an entry must carry to be found.
   */
  public static final String ADMIN_EMAIL = "bbconfig.admin.email";

  public static final String ADMIN_NAME = "bbconfig.admin.name";

  /**
   * Keys under the "antargs." prefix sit in this class beside the "bbconfig." keys. The prefix is
   * part of the key, so moving an entry between prefixes changes which entry a constant reads.
   */
  public static final String ANTARGS_BASEDIR_RELATIVE = "antargs.basedir.relative";

  /**
   * DATABASE_VI_DB_NAME holds this same key string.
   */
  public static final String ANTARGS_DEFAULT_VI_DB_NAME = "antargs.default.vi.db.name";

  /**
   * DATABASE_VI_DB_PASSWORD, DEFAULT_VI_DB_PASSWORD and VI_DB_PASSWORD hold this same key string.
   * All four names read and write one entry.
   */
  public static final String ANTARGS_DEFAULT_VI_DB_PASSWORD = "antargs.default.vi.db.password";

  /**
   * VI_REPORT_USER_PASSWORD holds this same key string.
   */
  public static final String ANTARGS_DEFAULT_VI_REPORT_USER_PASSWORD = "antargs.default.vi.report.user.password";

  public static final String ANTARGS_DEFAULT_VI_STATS_DB_NAME = "antargs.default.vi.stats.db.name";

  /**
   * DEFAULT_VI_STATS_DB_PASSWORD and VI_STATS_DB_PASSWORD hold this same key string, so the three
   * names share one entry.
   */
  public static final String ANTARGS_DEFAULT_VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  public static final String APPSERVER_DOMAINNAME = "bbconfig.appserver.domainname";

  public static final String APPSERVER_EXTERNAL_ADDRESS = "bbconfig.appserver.external.address";

  /**
   * This entry is separate from FRONTEND_FULLHOSTNAME, and the deprecated WEBSERVER_FULLHOSTNAME
   * aliases the front-end key, not this one.
   */
  public static final String APPSERVER_FULLHOSTNAME = "bbconfig.appserver.fullhostname";

  public static final String APPSERVER_MACHINENAME = "bbconfig.appserver.machinename";

  public static final String APPSERVER_MAXTHREADS = "bbconfig.appserver.maxthreads";

  public static final String APPSERVER_MINTHREADS = "bbconfig.appserver.minthreads";

  public static final String APPSERVER_MAX_PARAM_COUNT = "bbconfig.appserver.max.parameter.count";

  /**
   * The deprecated WEBSERVER_OUTBOUNDPROXY_URL holds this same key string.
   */
  public static final String APPSERVER_OUTBOUNDPROXY_URL = "bbconfig.appserver.outboundproxy.url";

  public static final String APPSERVER_SERVICE_NAME = "bbconfig.appserver.service.name";

  public static final String APPSERVER_KEYSTORE_PASSWORD = "bbconfig.appserver.keystore.password";

  /**
   * The deprecated APPSERVER_PORTNUMBER uses a different key ("appserver.portnumber"). The two are
   * independent entries.
   */
  public static final String APPSERVER_HTTP_PORTNUMBER = "bbconfig.appserver.http.portnumber";

  public static final String APPSERVER_HTTPS_PORTNUMBER = "bbconfig.appserver.https.portnumber";

  /**
   * This entry is separate from APPSERVER_HTTPS_PROTOCOLS_SERVER, whose key only appends
   * ".server". Each is read on its own.
   */
  public static final String APPSERVER_HTTPS_CIPHERS = "bbconfig.appserver.https.ciphers";

  public static final String APPSERVER_HTTPS_PROTOCOLS = "bbconfig.appserver.https.protocols";

  //Specifies the SSL protocol(s) to use on the TomCat Server. OUC (server.xml)
  public static final String APPSERVER_HTTPS_PROTOCOLS_SERVER = "bbconfig.appserver.https.protocols.server";

  /**
   * Enables or disables the Strict Transport Security header (HSTS) if server is
   * using HTTPS
   */
  public static final String APPSERVER_HTTPS_STS_ENABLED = "bbconfig.appserver.https.sts.enabled";

  /**
   * Defines the max age of the HSTS header
   */
  public static final String APPSERVER_HTTPS_STS_MAXAGE = "bbconfig.appserver.https.sts.maxage";

  /**
   * Specifies whether the Apache Tomcat server should attempt to compress its
   * output to a client browser if the browser indicates that it can accept
   * compressed output. OUC (server.xml)
   */
  public static final String APPSERVER_HTTP_COMPRESSION = "bbconfig.appserver.http.compression";

  public static final String APPSERVER_HTTP_COMPRESSIBLE = "bbconfig.appserver.http.compressible";

  /** Caching for static resources within Learn's context (like images, JS and CSS of themes). */
  public static final String APPSERVER_HTTP_STATIC_RESOURCES_CACHE_CONTROL = "bbconfig.appserver.http.staticresources.cachecontrol";

  public static final String APPSERVER_REQUEST_TRACING_ENABLED = "bbconfig.appserver.request.tracing.enabled";

  /**
   * This is a separate entry from APPSERVER_REQUEST_TRACING_ENABLED, whose key this one extends
   * with ".details".
   */
  public static final String APPSERVER_REQUEST_TRACING_DETAILS_ENABLED = "bbconfig.appserver.request.tracing.details.enabled";

  /** Controls whether automatic archival of courses is enabled or not. **/
  public static final String AUTO_ARCHIVE_ENABLED = "bbconfig.course.auto.archive.enabled";

  /** Controls whether or not course content is included in automatic archival. **/
  public static final String AUTO_ARCHIVE_INCLUDE_COURSE_CONTENT = "bbconfig.course.auto.archive.include_course_content";

  /** Specifies the number of days of previous term courses to include when automatic archival is first enabled. **/
  public static final String AUTO_ARCHIVE_INITIAL_BACKUP_DAYS = "bbconfig.course.auto.archive.initial_backfill_days";

  /** Specifies the number of days of previous term courses to include when automatic archival runs on an ongoing basis. **/
  public static final String AUTO_ARCHIVE_ROLLING_AGE_DAYS = "bbconfig.course.auto.archive.rolling_age_days";

  /** Maximum number of Courses eligible for auto archival that can be processed concurrently. **/
  public static final String AUTO_ARCHIVE_MAX_CONCURRENT = "bbconfig.course.auto.archive.max_concurrent";

  /** Hour in the day when auto archival will run. **/
  public static final String AUTO_ARCHIVE_START_HOUR = "bbconfig.course.auto.archive.start_hour";

  /** Minute in the day when auto archival will run. **/
  public static final String AUTO_ARCHIVE_START_MINUTE = "bbconfig.course.auto.archive.start_minute";

  /**
   * Controls the number of pages that should be cached for a single assessment
   * attempt. If a given assessment attempt has more pages than this value,
   * a separate caching approach using the Database Cache will be used.
   */
  @Deprecated
  public static final String ASSESSMENT_CANVAS_CACHE_SIZE = "bbconfig.assessment.canvas.cache.size";

  /**
   * Controls the number of questions that can be cached for a single assessment
   * result view. If a given assessment result view has more questions than this value,
   * paging will be leveraged.
   */
  @Deprecated
  public static final String ASSESSMENT_RESULT_CACHE_SIZE = "bbconfig.assessment.result.cache.size";

  public static final String AUTH_TYPE = "bbconfig.auth.type";

  public static final String BACKEND_PROCESSOR = "bbconfig.server.backend.processor";

  /**
   * The ".win" keys in this class are entries separate from their counterparts without the suffix,
   * so each platform's value is stored on its own.
   */
  public static final String BASE_SHARED_DIR = "bbconfig.base.shared.dir";

  public static final String BASE_SHARED_DIR_WIN = "bbconfig.base.shared.dir.win";

  public static final String BASEDIR = "bbconfig.basedir";

  public static final String BASEDIR_WIN = "bbconfig.basedir.win";

  public static final String CACHE_DEFAULT_ELEMENTS = "bbconfig.cache.default.elements";

  public static final String CACHE_DEFAULT_ETERNAL = "bbconfig.cache.default.eternal";

  public static final String CACHE_DEFAULT_EVICTIONPOLICY = "bbconfig.cache.default.evictionpolicy";

  /**
   * The key text is "diskexpirythreadinterval", which the constant name does not spell out. Search
   * for the key text when tracing where this value is set.
   */
  public static final String CACHE_DEFAULT_EXPIRYINTERVAL = "bbconfig.cache.default.diskexpirythreadinterval";

  public static final String CACHE_DEFAULT_TIMETOIDLE = "bbconfig.cache.default.timetoidle";

  public static final String CACHE_DEFAULT_TIMETOLIVE = "bbconfig.cache.default.timetolive";

  public static final String CACHE_EXPIRYCHECKER_TASK_INTERVAL = "bbconfig.cache.expirychecker.task.interval";

  /**
   * The key text is mixed case ("asynchronousReplicationIntervalMillis"). Because lookups are
   * exact, an entry written in lower case is a different key. The name of the unit, milliseconds,
   * is part of the key.
   */
  public static final String CACHE_DEFAULT_ASYNCHRONOUS_REPLICATION_INTERVAL = "bbconfig.cache.default.asynchronousReplicationIntervalMillis";

  public static final String CACHE_DEFAULT_NEEDS_CLUSTER_INVALIDATION = "bbconfig.cache.default.needsclusterinvalidation";

  public static final String CACHE_DEFAULT_REPLICATE_ASYNCHRONOUSLY = "bbconfig.cache.default.replicateasynchronously";

  public static final String CACHE_DEFAULT_OVERFLOWTODISK = "bbconfig.cache.default.overflowtodisk";

  public static final String CACHE_DEFAULT_MAXELEMENTSONDISK = "bbconfig.cache.default.maxelementsondisk";

  public static final String CACHE_DEFAULT_DISKSPOOLBUFFERSIZEMB = "bbconfig.cache.default.diskspoolbuffersizemb";

  /**
   * The mixed case in "diskAccessStripes" is part of the key and must be matched exactly.
   */
  public static final String CACHE_DEFAULT_DISKSACCESSSTRIPES = "bbconfig.cache.default.diskAccessStripes";

  /**
   * The mixed case in "sessionRebalancing" is part of the key and must be matched exactly.
   */
  public static final String CACHE_DEFAULT_SESSION_REBALANCING = "bbconfig.cache.default.sessionRebalancing";

  public static final String CACHE_DEFAULT_PUT_REPLICATION = "bbconfig.cache.default.replication.put";

  public static final String CACHE_DEFAULT_UPDATE_REPLICATION = "bbconfig.cache.default.replication.update";

  /**
   * "updateViaCopy" is mixed case. It is an entry separate from the plain "replication.update" key
   * above.
   */
  public static final String CACHE_DEFAULT_UPDATE_VIA_COPY_REPLICATION = "bbconfig.cache.default.replication.updateViaCopy";

  /**
   * "putViaCopy" is mixed case. It is an entry separate from the plain "replication.put" key.
   */
  public static final String CACHE_DEFAULT_PUT_VIA_COPY_REPLICATION = "bbconfig.cache.default.replication.putViaCopy";

  public static final String CACHE_DEFAULT_REMOVAL_REPLICATION = "bbconfig.cache.default.replication.remove";

  @Deprecated
  public static final String CACHE_DEFAULT_STATISTICS = "bbconfig.cache.default.statistics";

  public static final String CACHE_DEFAULT_REDIS_ENABLE = "bbconfig.cache.default.redis.enable";

  public static final String CACHE_DEFAULT_REDIS_WRITE_MODE = "bbconfig.cache.default.redis.write.mode";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_MAX_QUEUE_SIZE = "bbconfig.cache.default.redis.writebehind.max.queue.size";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_CONCURRENCY = "bbconfig.cache.default.redis.writebehind.concurrency";

  /**
   * The key names its unit as seconds.
   */
  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_MAX_WRITE_DELAY = "bbconfig.cache.default.redis.writebehind.max.write.delay.seconds";

  /**
   * The key names the rate as per second.
   */
  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_RATE_LIMIT = "bbconfig.cache.default.redis.writebehind.rate.limit.per.second";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_WRITE_BATCH_SIZE = "bbconfig.cache.default.redis.writebehind.write.batch.size";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_WRITE_COALESCING = "bbconfig.cache.default.redis.writebehind.write.coalescing";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_WRITE_BATCHING = "bbconfig.cache.default.redis.writebehind.write.batching";

  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_RETRY_ATTEMPTS = "bbconfig.cache.default.redis.writebehind.retry.attempts";

  /**
   * The key names its unit as seconds.
   */
  public static final String CACHE_DEFAULT_REDIS_WRITEBEHIND_RETRY_DELAY = "bbconfig.cache.default.redis.writebehind.retry.attempt.delay.seconds";

  public static final String CACHE_REPLICATION_MECHANISM = "bbconfig.cache.replication.mechanism";

  public static final String CACHE_DIR = "bbconfig.cache.dir";

  public static final String CACHE_TOKEN_SINGLE_COUNT_THRESHOLD = "bbconfig.cache.token.threshold.single.count";

  public static final String CACHE_TOKEN_TOTAL_COUNT_THRESHOLD = "bbconfig.cache.token.threshold.total.count";

  public static final String CS_DB_CMS_USER_PASS = "bbconfig.cs.db.cms-user.pass";

  public static final String CS_DB_SA_USER = "bbconfig.cs.db.sa.user";

  public static final String CS_DB_SYSTEMUSER_PASS = "bbconfig.cs.db.systemuser.pass";

  public static final String CS_DELETE_BLOB_WAIT_DAYS = "bbconfig.cs.delete.blob.wait.days";

  public static final String CS_DIRS_COURSES = "bbconfig.cs.dirs.courses";

  public static final String CS_DIRS_INST = "bbconfig.cs.dirs.inst";

  public static final String CS_DIRS_INTERNAL = "bbconfig.cs.dirs.internal";

  public static final String CS_DIRS_LIBRARY = "bbconfig.cs.dirs.library";

  public static final String CS_DIRS_ORGS = "bbconfig.cs.dirs.orgs";

  public static final String CS_DIRS_USERS = "bbconfig.cs.dirs.users";

  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_BLOB = "bbconfig.cs.existing.docstore.filegroup.blob";

  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_INDEX = "bbconfig.cs.existing.docstore.filegroup.index";

  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_TABLE = "bbconfig.cs.existing.docstore.filegroup.table";

  public static final String CS_EXISTING_DOCSTORE_NAME = "bbconfig.cs.existing.docstore.name";

  /**
   * may be different from the docstore instance user e.g. docstore instance
   * 'cms_1a' may be accessed by user 'cms_1a' or 'cms_1b'
   */
  public static final String CS_EXISTING_DOCSTORE_PRIVILEGED_USER = "bbconfig.cs.existing.docstore.privilegeduser";

  /**
   * This holds the password for the account named by CS_EXISTING_DOCSTORE_PRIVILEGED_USER. That
   * account may differ from the docstore instance user.
   */
  public static final String CS_EXISTING_DOCSTORE_PRIVILEGED_USER_PASS = "bbconfig.cs.existing.docstore.privilegeduser.pass";

  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_BLOB = "bbconfig.cs.existing.docstore.tablespace.blob";

  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_INDEX = "bbconfig.cs.existing.docstore.tablespace.index";

  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_TABLE = "bbconfig.cs.existing.docstore.tablespace.table";

  public static final String CS_EXISTING_GLOBAL_FILEGROUP_INDEX = "bbconfig.cs.existing.global.filegroup.index";

  public static final String CS_EXISTING_GLOBAL_FILEGROUP_TABLE = "bbconfig.cs.existing.global.filegroup.table";

  public static final String CS_EXISTING_GLOBAL_JDBCURL = "bbconfig.cs.existing.global.jdbcurl";

  public static final String CS_EXISTING_GLOBAL_PRIVILEGED_USER = "bbconfig.cs.existing.global.privilegeduser";

  public static final String CS_EXISTING_GLOBAL_PRIVILEGED_USER_PASS = "bbconfig.cs.existing.global.privilegeduser.pass";

  public static final String CS_EXISTING_GLOBAL_TABLESPACE_INDEX = "bbconfig.cs.existing.global.tablespace.index";

  public static final String CS_EXISTING_GLOBAL_TABLESPACE_TABLE = "bbconfig.cs.existing.global.tablespace.table";

  public static final String CS_EXISTING_GLOBAL_USER = "bbconfig.cs.existing.global.user";

  public static final String CS_EXISTING_GLOBAL_USER_PASS = "bbconfig.cs.existing.global.user.pass";

  public static final String CS_EXTERNAL_DATA_COURSES = "bbconfig.cs.external.data.courses";

  public static final String CS_EXTERNAL_DATA_INST = "bbconfig.cs.external.data.inst";

  public static final String CS_EXTERNAL_DATA_LIBRARY = "bbconfig.cs.external.data.library";

  public static final String CS_EXTERNAL_DATA_ORGS = "bbconfig.cs.external.data.orgs";

  public static final String CS_EXTERNAL_DATA_USERS = "bbconfig.cs.external.data.users";

  /**
   * If the external storage location is available then we will store
   * files with proprietary extensions there instead of splitting them up
   * for storage in the database.
   */
  public static final String CS_EXTERNAL_STORAGE_LOCATION = "bbconfig.cs.external.storage.location";

  public static final String CS_FULLTEXT_EXCLUDED = "bbconfig.cs.fulltext.excluded";

  /**
   * For sites with large volumes of highly searchable content (e.g. journals,
   * dictionaries, encyclopedias), configure multiple DocStores for file system
   * content.
   */
  public static final String CS_MULTIPLE_DOCSTORE = "bbconfig.cs.multi.docstore";

  public static final String CS_NOTIFICATION_DELAY = "bbconfig.cs.notification.delay";

  public static final String CS_REPORT_FREQUENCY = "bbconfig.cs.report.frequency";

  public static final String CS_REPORT_OFFSET = "bbconfig.cs.report.offset";

  /** String "true" or "false" */
  public static final String CS_USE_EXISTING_INSTALL = "bbconfig.cs.use.existing.install";

  public static final String CS_VIRTUAL_SERVER_NAME = "bbconfig.cs.virtual.server.name";

  /** Default name for the folder beside the *.war file. */
  public static final String CS_PRINCIPAL_LOCATION = "bbconfig.cs.principal.location";

  public static final String CS_MIN_DUPLICATE_CHECK_SIZE = "bbconfig.cs.min.duplicate.check.size";

  /**
   * The key lives under "bbconfig.cs." even though the constant name has no CS_ prefix.
   */
  public static final String XYTHOS_SERVER_LOCK_PORT = "bbconfig.cs.serverlock.port";

  public static final String CS_DATABASE_MAXPOOLSIZE = "bbconfig.cs.database.maxpoolsize";

  public static final String CS_DATABASE_MINPOOLSIZE = "bbconfig.cs.database.minpoolsize";

  public static final String CS_DATABASE_POOLSIZEOVERRIDE = "bbconfig.cs.database.poolsizeoverride";

  /**
   * The init, min and max pool sizes are three independent entries. Nothing in this class relates
   * their values to each other.
   */
  public static final String DATABASE_ADMIN_INITPOOLSIZE = "bbconfig.database.admin.initpoolsize";

  public static final String DATABASE_ADMIN_MAXPOOLSIZE = "bbconfig.database.admin.maxpoolsize";

  public static final String DATABASE_ADMIN_MINPOOLSIZE = "bbconfig.database.admin.minpoolsize";

  public static final String DATABASE_ADMIN_NAME = "bbconfig.database.admin.name";

  public static final String DATABASE_ADMIN_PASSWORD = "bbconfig.database.admin.password";

  public static final String DATABASE_DATADIR = "bbconfig.database.datadir";

  public static final String DATABASE_DATADIR_WIN = "bbconfig.database.datadir.win";

  public static final String DATABASE_IDENTIFIER = "bbconfig.database.identifier";

  public static final String DATABASE_INDEXDIR_ORACLE = "bbconfig.database.indexdir.oracle";

  public static final String DATABASE_INSTANCE_DEFAULTROWPREFETCH = "bbconfig.database.instance.defaultrowprefetch";

  public static final String DATABASE_INSTANCE_INITPOOLSIZE = "bbconfig.database.instance.initpoolsize";

  public static final String DATABASE_INSTANCE_MAXPOOLSIZE = "bbconfig.database.instance.maxpoolsize";

  public static final String DATABASE_INSTANCE_MINPOOLSIZE = "bbconfig.database.instance.minpoolsize";

  public static final String DATABASE_INSTANCE_STATEMENTCACHE_SIZE = "bbconfig.database.instance.statementcache.size";

  public static final String DATABASE_INSTANCE_TIMEOUT = "bbconfig.database.instance.timeout";

  public static final String DATABASE_JDBC_INTERCEPTORS = "bbconfig.database.jdbc.interceptors";

  /** mssql only */
  public static final String DATABASE_LOGDIR_MSSQL = "bbconfig.database.logdir.mssql";

  public static final String DATABASE_PLATFORM = "bbconfig.database.platform";

  public static final String DATABASE_SERVER_FAILOVER = "bbconfig.database.server.failover";

  public static final String DATABASE_SERVER_FAILOVER_FULLHOSTNAME = "bbconfig.database.server.failover.fullhostname";

  public static final String DATABASE_SERVER_FAILOVER_PORTNUMBER = "bbconfig.database.server.failover.portnumber";

  public static final String DATABASE_SERVER_FULLHOSTNAME = "bbconfig.database.server.fullhostname";

  public static final String DATABASE_SERVER_INSTANCENAME = "bbconfig.database.server.instancename";

  public static final String DATABASE_SERVER_INSTANCENAMETYPE_ORACLE = "bbconfig.database.server.instancenametype.oracle";

  public static final String DATABASE_SERVER_NAME = "bbconfig.database.server.name";

  /**
   * Port number that the database server listens on for app server connections.
   */
  public static final String DATABASE_SERVER_PORTNUMBER = "bbconfig.database.server.portnumber";

  /**
   * The password for the root database user. This user is used to create and
   * remove databases and perform other types of database administrator tasks.
   */
  public static final String DATABASE_SERVER_SYSTEMUSERPASSWORD = "bbconfig.database.server.systemuserpassword";

  public static final String DATABASE_STATS_INITPOOLSIZE = "bbconfig.database.stats.initpoolsize";

  public static final String DATABASE_STATS_MAXPOOLSIZE = "bbconfig.database.stats.maxpoolsize";

  public static final String DATABASE_STATS_MINPOOLSIZE = "bbconfig.database.stats.minpoolsize";

  public static final String DATABASE_STATS_SERVER_NAME = "bbconfig.database.stats.server.name";

  public static final String DATABASE_STATS_TIMEOUT = "bbconfig.database.stats.timeout";

  public static final String DATABASE_TYPE = "bbconfig.database.type";

  /** Oracle data guard using Oracle specific connection string */
  public static final String DATABASE_TYPE_ORACLE_TNS = "bbconfig.database.type.oracle.tns";

  /**
   * The key uses the "antargs." prefix even though the name starts with DATABASE_. It is the same
   * string as ANTARGS_DEFAULT_VI_DB_NAME, so both names refer to one entry.
   */
  public static final String DATABASE_VI_DB_NAME = "antargs.default.vi.db.name";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_DB_PASSWORD, under the "antargs." prefix.
   */
  public static final String DATABASE_VI_DB_PASSWORD = "antargs.default.vi.db.password";

  public static final String DB_DEFAULT_DBHOST = "bbconfig.db.default.dbhost";

  public static final String DB_DEFAULT_DBPASS = "bbconfig.db.default.dbpass";

  public static final String DB_DEFAULT_DBPORT = "bbconfig.db.default.dbport";

  /**
   * The key ends in "sid", not "dbsid" as the sibling keys' pattern of "dbhost", "dbport" and
   * "dbuser" would suggest.
   */
  public static final String DB_DEFAULT_DBSID = "bbconfig.db.default.sid";

  public static final String DB_DEFAULT_DBUSER = "bbconfig.db.default.dbuser";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_DB_PASSWORD.
   */
  public static final String DEFAULT_VI_DB_PASSWORD = "antargs.default.vi.db.password";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_STATS_DB_PASSWORD.
   */
  public static final String DEFAULT_VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  /** Database Datawareouse account name */
  public static final String DATABASE_DW_ACCOUNT = "bbconfig.database.dw.account";

  /** Database Datawareouse dbname */
  public static final String DATABASE_DW_DBNAME = "bbconfig.database.dw.dbname";

  /** Database Datawareouse DDL account name */
  public static final String DATABASE_DW_DDL_ACCOUNT = "bbconfig.database.dw.ddl.account";

  /** Database Datawareouse domain */
  public static final String DATABASE_DW_DOMAIN = "bbconfig.database.dw.domain";

  /** Is DW enabled?? */
  public static final String DATABASE_DW_ENABLED = "bbconfig.database.dw.enabled";

  /** Database Datawareouse account password */
  public static final String DATABASE_DW_PASSWORD = "bbconfig.database.dw.password";

  /** Database Datawareouse account username */
  public static final String DATABASE_DW_USER = "bbconfig.database.dw.user";

  /**
   * Timeout period for attempting to reconnect to
   * a database/server that was previously down or
   * became unavailable during uptime
   */
  public static final String DATABASE_RECONNECT_TIMEOUT = "bbconfig.database.reconnect.timeout";

  public static final String EMAIL_BITBUCKET_ADDRESS = "bbconfig.email.bitbucket_address";

  public static final String EMAIL_DEBUG = "bbconfig.email.debug";

  public static final String EMAIL_ENCODING_LOCALE = "bbconfig.email.encoding.locale";

  //Maximum number of users that are allowed in the TO and CC recipients fields as a single properties message ( 0 = infinity )
  public static final String EMAIL_MAX_RECIPIENTS_SENDEMAIL_PAGE = "bbconfig.email.max.recipients.sendemail.page";

  /**
   * The key is "email.from.dummy_address", with an underscore and a "from" segment that the
   * constant name does not show.
   */
  public static final String EMAIL_DUMMMY_ADDRESS = "bbconfig.email.from.dummy_address";

  //specify the flag to enable or disable dmarc noncompliant email handling
  public static final String EMAIL_USE_DMARC_FROM_OVERRIDE = "bbconfig.email.use.dmarc.from.override";

  //specify the maximum threads used by the thread pool for sending email
  public static final String EMAIL_MAX_THREADS = "bbconfig.email.max.threads";

  public static final String EMAIL_CONN_POOL_TIME_BETWEEN_EVICTION_RUNS = "bbconfig.email.connection.pool.time.between.eviction.runs";

  public static final String EMAIL_CONN_POOL_MIN_EVICTABLE_IDLE_TIME = "bbconfig.email.connection.pool.min.evictable.idle.time";

  public static final String EWS_RULES_REFRESH_TIME = "bbconfig.ews.all.rules.refresh.time";

  public static final String EXEC_EXECUTOR_TYPE = "bbconfig.exec.executor.type";

  public static final String EXEC_SERVICE_NAME = "bbconfig.exec.service.name";

  public static final String EXEC_SERVICE_PORTNUMBER = "bbconfig.exec.service.portnumber";

  public static final String EXEC_SERVICE_HANDSHAKE_CODE = "bbconfig.exec.service.handshake.code";

  public static final String EXEC_SERVICE_SHUTDOWN_CODE = "bbconfig.exec.service.shutdown.code";

  public static final String EXEC_SERVICE_INVALID_HANDSHAKE_REPLY = "bbconfig.exec.service.invalid.handshake.reply";

  public static final String EXEC_SERVICE_VALID_HANDSHAKE_REPLY = "bbconfig.exec.service.valid.handshake.reply";

  /**
   * The deprecated WEBSERVER_FULLHOSTNAME holds this same key string.
   */
  public static final String FRONTEND_FULLHOSTNAME = "bbconfig.frontend.fullhostname";

  /**
   * The deprecated WEBSERVER_PORTNUMBER holds this same key string.
   */
  public static final String FRONTEND_PORTNUMBER = "bbconfig.frontend.portnumber";

  /** One of {'http', 'https'} */
  public static final String FRONTEND_PROTOCOL = "bbconfig.frontend.protocol";

  /** Controls the minimum sticky session timeout in minutes. */
  public static final String FRONTEND_STICKY_SESSION_TIMEOUT = "bbconfig.frontend.sticky.session.timeout";

  /**
   * Enable/Disable cross-site scripting prevention in fileUpload JavaScript
   * This flag is present in bb-config.properties for customers to opt out of XSS mitigations in fileUpload.jsp
   * ( because fileUpload.jsp inlines some JavaScript supplied by QTI textInteraction content )
   */
  public static final String FILEUPLOAD_ENABLE_XSS = "bbconfig.fileupload.enable.xss";

  /** Enables or disables the maximum file size (in bytes) on file upload controls  */
  public static final String FILEUPLOAD_MAX_FILESIZE = "bbconfig.fileupload.max.filesize";

  public static final String TOOL_ACTIVITY_REFRESH_FREQUENCY = "bbconfig.tool.activity.refresh.frequency";

  @Deprecated
  public static final String GLOBAL_XSS_FILTER = "bbconfig.global.xss.filter";

  @Deprecated
  public static final String GLOBAL_XSS_FILTER_MODE = "bbconfig.global.xss.filter.mode";

  public static final String GRADECENTER_CACHE_GRADE_THRESHOLD = "bbconfig.gradecenter.cache.grade_threshold";

  public static final String GROUP_JAVASCRIPT_FILES = "bbconfig.group.javascript.files";

  public static final String INST_CITY = "bbconfig.inst.city";

  public static final String INST_COUNTRY = "bbconfig.inst.country";

  public static final String INST_NAME = "bbconfig.inst.name";

  public static final String INST_STATE = "bbconfig.inst.state";

  /** K-12 or Higher Education */
  public static final String INST_TYPE = "bbconfig.inst.type";

  public static final String INST_ZIP = "bbconfig.inst.zip";

  public static final String JAVA_HOME = "bbconfig.java.home";

  public static final String JAVA_HOME_WIN = "bbconfig.java.home.win";

  public static final String JVM_OPTIONS_EXTRA_TOMCAT = "bbconfig.jvm.options.extra.tomcat";

  public static final String JVM_OPTIONS_GC = "bbconfig.jvm.options.gc";

  public static final String JVM_OPTIONS_PLATFORM = "bbconfig.jvm.options.platform";

  public static final String JVM_OPTIONS_CONN_TIMEOUT = "bbconfig.jvm.options.default.url.connection.timeout";

  public static final String JVM_OPTIONS_READ_TIMEOUT = "bbconfig.jvm.options.default.url.read.timeout";

  public static final String LANTRONIX_ENCRYPTION_KEY = "bbconfig.lantronix.encryption.key";

  public static final String LIBRARY_VERSION = "bbconfig.library.version";

  /**
   * The key uses the "antargs." prefix even though the name does not begin with ANTARGS_.
   */
  public static final String LICENSEFILE_PATH = "antargs.licensefile.path";

  /**
   * Logs the breadcrumb to the standard log as a legacy option, and conveniently puts it in the bbtrace.
   */
  public static final String LOG_JSP_BREADCRUMB = "bbconfig.logging.logjspbreadcrumb";

  /**
   * Logs all attributes when a session is created or destroyed
   */
  public static final String LOG_HTTPSESSION_ATTR = "bbconfig.logging.log.httpsessionattr";

  /**
   * AWS S3 bucket to write log files to
   */
  public static final String LOG_S3_BUCKET = "bbconfig.logging.log.s3.bucket";

  /**
   * Path to write AWS S3 bucket log files to within the Learn bucket
   */
  public static final String LOG_S3_FOLDER = "bbconfig.logging.log.s3.folder";

  /**
   * The size of the Java Heap that Tomcat should be given at startup time.
   */
  public static final String MAX_HEAPSIZE_TOMCAT = "bbconfig.max.heapsize.tomcat";

  /**
   * The maximum thread stack size that Tomcat should be given at startup time.
   */
  public static final String MAX_STACKSIZE_TOMCAT = "bbconfig.max.stacksize.tomcat";

  /**
   * Controls whether the HTML of the FORM ACTION attribute for logins is absolutely qualified
   */
  public static final String LOGIN_FORMACTION_ABSOLUTE_URL = "bbconfig.login.formaction.absolute";

  /**
   * Controls the absolute URL of the FORM ACTION attribute for logins when {@value #LOGIN_FORMACTION_ABSOLUTE_URL} is true.
   */
  public static final String LOGIN_FORMACTION_ABSOLUTE_URL_PREFIX = "bbconfig.login.formaction.absolute.prefix";

  @Deprecated
  public static final String MESSAGE_QUEUE_DISCOVERY_GROUP = "bbconfig.messagequeue.discovery.group";

  public static final String MESSAGE_QUEUE_PASSWORD = "bbconfig.messagequeue.password";

  /**
   * This key ends in "transport.port", where most port keys in this class end in "portnumber".
   */
  public static final String MESSAGE_QUEUE_TRANSPORT_PORTNUMBER = "bbconfig.messagequeue.transport.port";

  /**
   * The size of the Java Heap that Tomcat should be given at startup time.
   */
  public static final String MIN_HEAPSIZE_TOMCAT = "bbconfig.min.heapsize.tomcat";

  /** The UTC date this installation was last modified */
  public static final String MODIFIED_DATE = "bbconfig.modified.date";

  /** Controls connection to the Optimize instance */
  public static final String OPTIM_HOST = "bbconfig.optim.host";

  /** Controls connection to the Optimize instance */
  public static final String OPTIM_PORT = "bbconfig.optim.port";

  public static final String ORACLE_CLIENT_DRIVERTYPE = "bbconfig.oracle.client.drivertype";

  public static final String OS_FILE_SEPARATOR = "bbconfig.os.file.separator";

  public static final String OS_PATH_SEPARATOR = "bbconfig.os.path.separator";

  /** Default value of the max results before we'll get upset. */
  public static final String PAGE_RESULTS_SIZE_MAX = "bbconfig.page.results.size.max";

  /** Prefer to let paging set the max results? */
  public static final String PAGE_RESULTS_SIZE_MAX_ENABLE = "bbconfig.page.results.size.max.enable";

  /** Is the system sanity checking the search/sort user input? */
  public static final String PARSE_SYMBOL_ENABLE = "bbconfig.parse.symbol.enable";

  /** Specify the node heartbeat stale for cleanup in milliseconds*/
  public static final String NODE_HEARTBEAT_STALE = "bbconfig.node.heartbeat.stale";

  /** Enable the node heartbeat based node status cleanup*/
  public static final String NODE_HEARTBEAT_BASED_CLEANUP_ENABLE = "bbconfig.node.heartbeat.based.cleanup.enable";

  /** Specify the peer discovery task frequency in milliseconds*/
  public static final String PEER_DISCOVERY_TASK_FREQUENCY = "bbconfig.peer.discovery.task.frequency";

  /** Specify the peer discovery task timeout for skipping for inactive*/
  public static final String PEER_DISCOVERY_TIMEOUT_INACTIVE = "bbconfig.peer.discovery.timeout.inactive";

  /** Specify the peer discovery task timeout for declaring a dead server*/
  public static final String PEER_DISCOVERY_TIMEOUT_DEAD = "bbconfig.peer.discovery.timeout.dead";

  /**
   * true for 64bit OS
   */
  public static final String PLATFORM_64BIT = "bbconfig.platform.64bit";

  /** Path to directory containing native libraries, such as Blackboard file handler DLL */
  public static final String PLATFORM_LIBDIR = "bbconfig.platform.libdir";

  /** The number of seconds to wait from the first thread placed in a queue until subsequents are submitted to a Merge Queue. */
  public static final String PLEASEWAIT_SECONDS_TO_WAIT = "bbconfig.pleasewait.seconds_to_wait";

  /** The number of workers in the thread pool serving Merge Queues for the Please Wait cluster. */
  public static final String PLEASEWAIT_THREADPOOL_SIZE = "bbconfig.pleasewait.threadpool.size";

  /**
   * Socket timeout used towards the proxy server.
   */
  public static final String PROXY_SERVER_SOCKET_TIMEOUT = "bbconfig.proxy.server.socket.timeout";

  /**
   * The key lives under "bbconfig.database." even though the constant name has no DATABASE_
   * prefix.
   */
  public static final String QUERY_PRIORITIZATION_ENABLED = "bbconfig.database.query.prioritization.enabled";

  /**
   * This key has neither the "bbconfig." nor the "antargs." prefix.
   */
  public static final String REQUIRED_JAVA_VERSION = "required.java.version";

  /** UTC Date and Time the system was last restarted */
  public static final String RESTART_DATE = "bbconfig.restart.date";

  public static final String SECURITY_PROVIDER = "bbconfig.security.provider";

  public static final String SERVER_HOST = "bbconfig.server.host";

  public static final String SERVER_MAINCLASS = "bbconfig.server.mainclass";

  public static final String SERVER_PORT = "bbconfig.server.port";

  /**
   * The mixed case in "privPlan" is part of the key.
   */
  public static final String SERVER_PRIVPLAN = "bbconfig.server.privPlan";

  /**
   * The mixed case in "readerID" is part of the key.
   */
  public static final String SERVER_READERID = "bbconfig.server.readerID";

  public static final String SERVER_SECRETKEY = "bbconfig.server.secretKey";

  /** Windows Service Account (job descriptions will be run-as this user) */
  public static final String SERVER_SERVICE_ACCOUNT_WIN = "bbconfig.server.service.account.win";

  /** Windows Service Password (see above [SERVER_SERVICE_ACCOUNT_WIN]) */
  public static final String SERVER_SERVICE_PASSWORD_WIN = "bbconfig.server.service.password.win";

  /** Windows Service Start type */
  public static final String SERVER_SERVICE_STARTTYPE_WIN = "bbconfig.server.service.starttype.win";

  /** Windows Service Name */
  public static final String SERVER_SERVICENAME_WIN = "bbconfig.server.servicename.win";

  /**
   * The mixed case in "tenderCategory" is part of the key, as with tenderFlag and tenderNumber
   * below.
   */
  public static final String SERVER_TENDERCATEGORY = "bbconfig.server.tenderCategory";

  public static final String SERVER_TENDERFLAG = "bbconfig.server.tenderFlag";

  public static final String SERVER_TENDERNUMBER = "bbconfig.server.tenderNumber";

  /** WEB or APP */
  public static final String SERVER_TYPE = "bbconfig.server.type";

  /** One of {PLAIN, SSL, TLS} */
  public static final String SMTPSERVER_CONNECTIONTYPE = "bbconfig.smtpserver.connectiontype";

  public static final String SMTPSERVER_HOSTNAME = "bbconfig.smtpserver.hostname";

  public static final String SMTPSERVER_AUTH_REQUIRED = "bbconfig.smtpserver.auth.required";

  public static final String SMTPSERVER_USER_NAME = "bbconfig.smtpserver.username";

  public static final String SMTPSERVER_PASSWORD = "bbconfig.smtpserver.password";

  public static final String SMTPSERVER_PORT = "bbconfig.smtpserver.port";

  /**
   * Maximum number of mail addresses allowed per message. If limit is reached then the email will be split into multiple messages
   */
  public static final String SMTPSERVER_MAX_RECIPIENTS_PER_MESSAGE = "bbconfig.smtpserver.max.recipients.per.message";

  public static final String SMTPSERVER_MAXHEADERLENGTH = "bbconfig.smtpserver.maxheaderlength";

  /**
   * Enable cache for all plugin implementations in order to save time to recreate them every time they are
   * referenced in the code.
   */
  public static final String PLUGINS_CACHE_ENABLED = "bbconfig.plugins.cache.enabled";

  /**
   * Whether to apply theme customization when the Theme original file is newer.
   * Setting this param to false will cause modified originals be used in Blackboard system
   */
  public static final String THEME_USE_ORIGINALS = "bbconfig.theme.use.originals";

  public static final String UNIX_USERNAME = "bbconfig.unix.username";

  /**
   * Defines the mode of URL filtering for the main portal.
   */
  public static final String URL_FILTER_MODE = "bbconfig.url.filter.mode";

  /**
   * Defines the allowed trusted API calls. This works only if the URL Filter mode is set to "whitelist"
   *
   * The format is: {@value}. Use the colon (:) between the API path in the context of the caller path
   *
   * So for single API "mobile:/mobile/common/login.jsp"
   *
   * For multiple calls, separate the entries by comma: api1:caller1, api2:caller2
   */
  public static final String URL_FILTER_ALLOW = "bbconfig.url.filter.allow";

  /**
   * Special import params for system admin entered in the install tool.
   */
  public static final String USERS_ADMINISTRATOR_PASSWORD = "antargs.default.users.administrator.password";

  /**
   * Each default user has a plain password key and a ".hash" key, and these are distinct entries.
   * The deprecated ".md5" keys further down form a third, separate set.
   */
  public static final String USERS_ADMINISTRATOR_PASSWORD_HASH = "antargs.default.users.administrator.password.hash";

  public static final String USERS_GUEST_PASSWORD = "antargs.default.users.guest.password";

  public static final String USERS_GUEST_PASSWORD_HASH = "antargs.default.users.guest.password.hash";

  public static final String USERS_INTEGRATION_PASSWORD = "antargs.default.users.integration.password";

  public static final String USERS_INTEGRATION_PASSWORD_HASH = "antargs.default.users.integration.password.hash";

  @Deprecated
  public static final String USERS_ROOTADMIN_PASSWORD = "antargs.default.users.rootadmin.password";

  @Deprecated
  public static final String USERS_ROOTADMIN_PASSWORD_HASH = "antargs.default.users.rootadmin.password.hash";

  public static final String VERSION_NUMBER = "bbconfig.version.number";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_DB_PASSWORD.
   */
  public static final String VI_DB_PASSWORD = "antargs.default.vi.db.password";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_REPORT_USER_PASSWORD.
   */
  public static final String VI_REPORT_USER_PASSWORD = "antargs.default.vi.report.user.password";

  /**
   * This is the same key string as ANTARGS_DEFAULT_VI_STATS_DB_PASSWORD.
   */
  public static final String VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  public static final String XYTHOSREMOTEADMIN_XYTHOS_SERVERGROUP = "bbconfig.xythosremoteadmin.xythos.servergroup";

  /**
   * The key text spells "adddress" with three d's. Entries must use that exact spelling to be
   * found.
   */
  public static final String XYTHOSREMOTEADMIN_LOCAL_IPADDRESS = "bbconfig.xythosremoteadmin.local.ip.adddress";

  public static final String XYTHOSREMOTEADMIN_LOCAL_PORT_OVERRIDE = "bbconfig.xythosremoteadmin.local.portnumber.override";

  /**
   * The key text spells "adddresses" with three d's. Entries must use that exact spelling to be
   * found.
   */
  public static final String XYTHOSREMOTEADMIN_ALLOW_IPADDRESSES =
      "bbconfig.xythosremoteadmin.allow.ip.adddresses";

  public static final String CONTENTAREA_DISABLED = "bbconfig.contentarea.disabled";

  /** Email address for Xythos to use when sending notifications. */
  public static final String XYTHOS_SUPPORT_EMAIL = "bbconfig.xythos.support.email";

  /**
   * This is not an entry key. Its value is a charset name, in the form taken by
   * String.getBytes(String) and java.nio.charset.Charset.forName.
   */
  public static final String ENCODING = "UTF-8";

  /** Environment variable for pushupdatetool */
  public static final String PUSHUPDATETOOL_ENV_VARIABLE = "BB_RUNNING_PUSHUPDATETOOL";

  /** Redis Host name */
  public static final String REDIS_HOSTNAME = "bbconfig.redis.hostname";

  /** Redis Port */
  public static final String REDIS_PORT = "bbconfig.redis.port";

  /** Redis Password */
  public static final String REDIS_PASSWORD = "bbconfig.redis.password";

  /** Redis connection availability fallback */
  public static final String REDIS_CONNECTION_AVAILABILITY_FALLBACK = "bbconfig.redis.connection.availability.fallback";

  /** Redis connection timeout in milliseconds */
  public static final String REDIS_CONNECTION_TIMEOUT = "bbconfig.redis.connection.timeout";

  /**
   * Redis max connection.
   * -1 default value will not limit any connection
   */
  public static final String REDIS_CONNECTION_MAX = "bbconfig.redis.connection.max";

  /** Redis min idle */
  public static final String REDIS_CONNECTION_IDLE = "bbconfig.redis.connection.idle";

  /** Redis connection wait in milliseconds */
  public static final String REDIS_CONNECTION_WAIT = "bbconfig.redis.connection.wait";

  /** this is set to true automatically for the Learn in SaaS product */
  public static final String LEARN_IN_SAAS = "bbconfig.learn.in.saas";

  /** this is set to false automatically for the Learn in SaaS product, this flag is used by cloud learn intergration. */
  public static final String BBCONFIG_CLOUD_LEARN_ENABLED = "bbconfig.cloud.learn.enabled";

  /** this is set to false automatically for the Learn in SaaS product, this flag is used by cloud learn intergration. */
  public static final String BBCONFIG_CLOUD_LEARN_PRODUCTION_MODE = "bbconfig.cloud.learn.production.mode";

  /** this flag enabled if REST is used in production mode. Default false  */
  public static final String BBCONFIG_REST_PRODUCTION_MODE = "bbconfig.rest.production.mode";

  /**
   * use openresty router
   *
   */
  public static final String CLOUD_ROUTER_ENABLED = "bbconfig.cloud.router.enabled";

  /**
   * router secret
   */
  public static final String CLOUD_ROUTER_SECRET = "bbconfig.cloud.router.secret";

  /**
   * router session redis host name
   */
  public static final String CLOUD_ROUTER_REDIS_HOSTNAME = "bbconfig.cloud.router.redis.hostname";

  /** Redis Port */
  public static final String CLOUD_ROUTER_REDIS_PORT = "bbconfig.cloud.router.redis.port";

  /** Redis Password */
  public static final String CLOUD_ROUTER_REDIS_PASSWORD = "bbconfig.cloud.router.redis.password";

  /** enable cloud logging  */
  public static final String CLOUD_LOGGING_ENABLED = "bbconfig.cloud.logging.enabled";

  /** Learn Devportal URL in Cloud */
  public static final String CLOUD_DEVPORTAL_URL = "bbconfig.cloud.devportal.url";

  public static final String BBCONFIG_APPSERVER_CDN_URL = "bbconfig.appserver.cdn.url";

  public static final String BBCONFIG_APPSERVER_CDN_CONTENT_FOLDER_REGEX = "bbconfig.appserver.cdn.content.folder.regex";

  public static final String BBCONFIG_APPSERVER_CDN_BUCKET_NAME = "bbconfig.appserver.cdn.bucket.name";

  public static final String BBCONFIG_APPSERVER_XYTHOS_ENDPOINT = "bbconfig.appserver.xythos.s3.endpoint";

  public static final String BBCONFIG_APPSERVER_XYTHOS_ACCESS_ID = "bbconfig.appserver.xythos.s3.access.id";

  public static final String BBCONFIG_APPSERVER_XYTHOS_SECRET_KEY = "bbconfig.appserver.xythos.s3.secret.key";

  public static final String BBCONFIG_APPSERVER_XYTHOS_BUCKET = "bbconfig.appserver.xythos.s3.bucket";

  public static final String BBCONFIG_APPSERVER_XYTHOS_FOLDER = "bbconfig.appserver.xythos.s3.folder";

  /** none, sse_s3 or sse_kms */
  public static final String BBCONFIG_APPSERVER_XYTHOS_ENCRYPTION_MODE = "bbconfig.appserver.xythos.s3.encryption.mode";

  /** only needed when using encryptionmode sse_kms */
  public static final String BBCONFIG_APPSERVER_XYTHOS_ENCRYPTION_KMS_KEY_ID = "bbconfig.appserver.xythos.s3.encryption.kms.keyid";

  public static final String BBCONFIG_APPSERVER_XYTHOS_S3_CONN_POOL_SIZE =
      "bbconfig.appserver.xythos.s3.conn.pool.size";
  /**
   * The key names its unit as milliseconds (".ms").
   */
  public static final String BBCONFIG_APPSERVER_XYTHOS_S3_CLIENT_RELOAD =
      "bbconfig.appserver.xythos.s3.client.reload.ms";

  public static final String BBCONFIG_APPSERVER_XYTHOS_SIGNED_URLS_ENABLED =
      "bbconfig.appserver.xythos.s3.signed.urls.enabled";

  public static final String BBCONFIG_APPSERVER_XYTHOS_SIGNED_URLS_MIN_EXPIRATION =
      "bbconfig.appserver.xythos.s3.signed.urls.expiration.min";

  public static final String BBCONFIG_APPSERVER_XYTHOS_SIGNED_URLS_EXTRA_MIMETYPE_EXCLUSIONS =
      "bbconfig.appserver.xythos.s3.signed.urls.extra.mimetype.exclusions";

  /**
   * This key sits under "xythos.cloud", not "xythos.s3" like the neighbouring Xythos keys.
   */
  public static final String BBCONFIG_APPSERVER_XYTHOS_CACHE =
      "bbconfig.appserver.xythos.cloud.write.cache";

  public static final String BBCONFIG_APPSERVER_XYTHOS_LOGGING_OPTIONS =
      "bbconfig.appserver.xythos.logging.options";

  public static final String BBCONFIG_APPSERVER_XYTHOS_PARSER_THREADS =
      "bbconfig.appserver.xythos.parser.threads";

  /**
   * Client ID for MS Onedrive OAuth Authentication
   */
  public static final String CLOUDDRIVE_ONEDRIVE_CLIENT_ID = "bbconfig.clouddrive.onedrive.clientid";

  /** Redirect URL for MS Onedrive Redirect */
  public static final String CLOUDDRIVE_ONEDRIVE_REDIRECT_URL = "bbconfig.clouddrive.onedrive.redirecturl";


  /** Redirect base URL for Kloudless client  */
  public static final String CLOUDDRIVE_KLOUDLESS_URL = "bbconfig.clouddrive.kloudless.urls.public";

  /** Client ID for Kloudless API key */
  public static final String CLOUDDRIVE_KLOUDLESS_CLIENT_ID = "bbconfig.clouddrive.kloudless.clientid";

  /** Feature flag for kloudless */
  public static final String CLOUDDRIVE_KLOUDLESS_DISABLED = "bbconfig.clouddrive.kloudless.disabled";

  /** Used to override the annotation media url */
  public static final String ANNOTATION_RENDERER_URL_OVERRIDE = "bbconfig.annotation.renderer.url.override";

  /**
   * Flag to enable trial site specific features
   */
  public static final String BBCONFIG_TRIAL_SITE_ENABLED = "bbconfig.trial.site.enabled";

  /**
   * Support email address for trial sites
   */
  public static final String BBCONFIG_TRIAL_SITE_SUPPORT_EMAIL = "bbconfig.trial.site.support.email";

  /**
   * Blackboard Corp Site URL
   */
  public static final String BBCONFIG_CORP_SITE_URL = "bbconfig.corp.site.url";

  /**
   * The key carries the header name in its own case ("X-Frame-Options"). A lower-case entry does
   * not match.
   */
  public static final String BBCONFIG_HEADERS_X_FRAME_OPTIONS =
      "bbconfig.headers.X-Frame-Options";

  /**
   * The key carries "CSP.frame-ancestors" with that case and hyphen, and lookups match it exactly.
   */
  public static final String BBCONFIG_HEADERS_CSP_FRAME_ANCESTORS =
      "bbconfig.headers.CSP.frame-ancestors";

  public static final String BBCONFIG_REST_UPLOAD_MEMORY_MAX_BYTES =
      "bbconfig.rest.upload.memory.maxbytes";

  /**
   * The number of tables for which to update statistics to which ASR queries will target.
   */
  public static final String BBCONFIG_UPDATE_STATS_ASR_TABLES = "bbconfig.update.stats.asr.tables";

  /*
   Flag to enable Data warehousing event at log
   */
  public static final String BBCONFIG_ETL_ENABLED = "bbconfig.etl.enabled";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_ADMINISTRATOR_PASSWORD_MD5 =
      "antargs.default.users.administrator.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_GUEST_PASSWORD_MD5 =
      "antargs.default.users.guest.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_INTEGRATION_PASSWORD_MD5 =
      "antargs.default.users.integration.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_ROOTADMIN_PASSWORD_MD5 =
      "antargs.default.users.rootadmin.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String USERS_ADMINISTRATOR_PASSWORD_MD5 =
      "antargs.default.users.administrator.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String USERS_GUEST_PASSWORD_MD5 = "antargs.default.users.guest.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String USERS_INTEGRATION_PASSWORD_MD5 =
      "antargs.default.users.integration.password.md5";

  /**
   * MD5 hashed versions of the user passwords.
   */
  @Deprecated
  public static final String USERS_ROOTADMIN_PASSWORD_MD5 =
      "antargs.default.users.rootadmin.password.md5";

  /** A self-reference to the load-balancer cluster that we exist as a node contributor of. */
  @Deprecated
  public static final String APPSERVER_CLUSTER_ID = "bbconfig.appserver.cluster.id";

  /** Enable Connectors for All Tomcat Clusters */
  @Deprecated
  public static final String TOMCAT_CLUSTER_ENABLE = "bbconfig.tomcat.cluster.enable";

  /**
   * This is the same key string as APPSERVER_OUTBOUNDPROXY_URL. A value set under either name is
   * the value of both.
   */
  @Deprecated
  public static final String WEBSERVER_OUTBOUNDPROXY_URL = "bbconfig.appserver.outboundproxy.url";

  /**
   * This is the same key string as FRONTEND_FULLHOSTNAME, not APPSERVER_FULLHOSTNAME. It reads the
   * front-end host entry.
   */
  @Deprecated
  public static final String WEBSERVER_FULLHOSTNAME = "bbconfig.frontend.fullhostname";

  /**
   * This is the same key string as FRONTEND_PORTNUMBER, so both names read one entry.
   */
  @Deprecated
  public static final String WEBSERVER_PORTNUMBER = "bbconfig.frontend.portnumber";

  /**
   * This key is separate from APPSERVER_HTTPS_PORTNUMBER. Setting this entry does not change the
   * HTTPS port entry.
   */
  @Deprecated
  public static final String WEBSERVER_SSL_PORTNUMBER = "bbconfig.webserver.ssl.portnumber";

  @Deprecated
  public static final String WEBSERVER_WEBSITE_NAME = "bbconfig.webserver.website.name";

  @Deprecated
  public static final String WEBSERVER_COMPRESSION = "bbconfig.webserver.compression";

  @Deprecated
  public static final String WEBSERVER_COMPRESSION_LEVEL = "bbconfig.webserver.compression.level";

  /**
   * Data above this size will not be compressed.
   */
  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MAX_FILESIZE = "bbconfig.webserver.compression.max.filesize";

  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MAX_FILESIZE_MEM = "bbconfig.webserver.compression.max.filesize.mem";

  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MIN_FILESIZE = "bbconfig.webserver.compression.min.filesize";

  /**
   * This key differs from APPSERVER_HTTP_PORTNUMBER ("appserver.http.portnumber"). Setting one
   * does not set the other.
   */
  @Deprecated
  public static final String APPSERVER_PORTNUMBER = "bbconfig.appserver.portnumber";

  /** enable gzip compression for http connector... server.xml */
  @Deprecated
  public static final String HTTP_CONNECTOR_COMPRESSION = "bbconfig.http_connector.compression";

  @Deprecated
  public static final String JK_CONNECTOR_POOL_SIZE = "bbconfig.jk_connector.pool_size";

  @Deprecated
  public static final String TOMCAT_HTTP_ENABLE = "bbconfig.tomcat.http.enable";

  @Deprecated
  public static final String UNIX_HTTPD_KEEPALIVE = "bbconfig.unix.httpd.keepalive";

  @Deprecated
  public static final String UNIX_HTTPD_KEEPALIVETIMEOUT = "bbconfig.unix.httpd.keepalivetimeout";

  @Deprecated
  public static final String UNIX_HTTPD_MAXCLIENTS = "bbconfig.unix.httpd.maxclients";

  @Deprecated
  public static final String UNIX_HTTPD_MAXREQUESTSPERCHILD = "bbconfig.unix.httpd.maxrequestsperchild";

  @Deprecated
  public static final String UNIX_HTTPD_MAXSPARESERVERS = "bbconfig.unix.httpd.maxspareservers";

  @Deprecated
  public static final String UNIX_HTTPD_MINSPARESERVERS = "bbconfig.unix.httpd.minspareservers";

  @Deprecated
  public static final String UNIX_HTTPD_PORTNUMBER = "bbconfig.unix.httpd.portnumber";

  @Deprecated
  public static final String UNIX_HTTPD_SSL_PORTNUMBER = "bbconfig.unix.httpd.ssl.portnumber";

  @Deprecated
  public static final String UNIX_HTTPD_STARTSERVERS = "bbconfig.unix.httpd.startservers";

  @Deprecated
  public static final String UNIX_HTTPD_ENABLE = "bbconfig.unix.httpd.enable";

  /** deprecated as ony used by IIS webserver */
  @Deprecated
  public static final String CACHE_HANDLER_SETTING = "bbconfig.http.cachecontrol";

  /**
   * The key lives under "bbconfig.appserver." even though the constant name has no APPSERVER_
   * prefix.
   */
  public static final String SERVER_TOKENS_ENABLED = "bbconfig.appserver.server.tokens.enabled";

  /** How often should attendance legacy service should peform update */
  public static final String BBCONFIG_ATTENDANCE_SERVICE_UPDATE_TASK_TIME_INTERVAL =
      "bbconfig.attendance.service.update.task.time.interval";

}
