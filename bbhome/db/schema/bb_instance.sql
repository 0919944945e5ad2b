-- Virtual installations (one per platform database), read by VirtualInstallationDbLoaderImpl.
CREATE TABLE bb_instance (
  pk1                 SERIAL PRIMARY KEY,
  bbuid               VARCHAR(64) NOT NULL UNIQUE,
  name                VARCHAR(255),
  description         VARCHAR(1000),
  remote_ind          CHAR(1) NOT NULL DEFAULT 'N',
  db_type             VARCHAR(32),
  db_host             VARCHAR(255),
  db_port             INTEGER,
  db_user             VARCHAR(255),
  db_pass             VARCHAR(255),
  db_instance_type    VARCHAR(32),
  db_instance         VARCHAR(255),
  online_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  stat_db_host        VARCHAR(255),
  stat_db_port        INTEGER,
  stat_db_pass        VARCHAR(255),
  stat_enabled_ind    CHAR(1) NOT NULL DEFAULT 'N',
  min_conn_pool_size  INTEGER NOT NULL DEFAULT 1,
  max_conn_pool_size  INTEGER NOT NULL DEFAULT 10
);

-- The default installation: its bbuid is the default database instance name
-- (AbstractDbSchema.getDefaultInstanceName with no bbconfig.database.identifier). db_type must match the
-- data-store type of config/bb-datastores.xml: VirtualInstallationManager looks up the data stores
-- "<db_type>-template" and "stats-<db_type>-template" and registers the installation's store under the
-- bbuid, with the bbuid as database name and the user and password below.
INSERT INTO bb_instance (bbuid, name, description, db_type, db_host, db_port, db_user, db_pass, db_instance,
                         stat_db_host, stat_db_port, stat_db_pass)
VALUES ('bb_bb60', 'Default', 'Default virtual installation', 'pgsql', '127.0.0.1', 5432, 'bb', 'bb', 'bb_bb60',
        '127.0.0.1', 5432, 'bb');
