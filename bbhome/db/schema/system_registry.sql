-- System-wide settings as key and value, mapped by blackboard.persist.registry.impl.SystemRegistryEntryDbMap
-- (SystemRegistryEntryDbLoaderImpl, SystemRegistryEntryDbPersisterImpl; SystemRegistryUtil reads it).
CREATE TABLE system_registry (
  pk1                  SERIAL PRIMARY KEY,
  dtcreated            TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  registry_key         VARCHAR(255) NOT NULL UNIQUE,
  registry_value       VARCHAR(4000),
  registry_long_value  TEXT,
  required_ind         CHAR(1) NOT NULL DEFAULT 'N',
  row_status           INTEGER NOT NULL DEFAULT 0
);

-- The state of the ETL runs (ETLManagerImpl: last successful and unsuccessful end, error message).
INSERT INTO system_registry (registry_key, registry_value) VALUES
  ('ETL_last_successful_run_ended', NULL), ('ETL_last_unsuccessful_run_ended', NULL), ('ETL_error_message', NULL)
ON CONFLICT (registry_key) DO NOTHING;
