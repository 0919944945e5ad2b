-- Per-user settings as key and value, mapped by blackboard.persist.registry.impl.UserRegistryEntryDbMap
-- (UserRegistryEntryDbLoaderImpl, UserRegistryEntryDbPersisterImpl). Needs users.
CREATE TABLE user_registry (
  pk1                  SERIAL PRIMARY KEY,
  dtcreated            TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  users_pk1            INTEGER NOT NULL REFERENCES users (pk1),
  users_sos_id_pk2     INTEGER,
  registry_key         VARCHAR(255) NOT NULL,
  registry_value       VARCHAR(4000),
  registry_long_value  TEXT,
  required_ind         CHAR(1) NOT NULL DEFAULT 'N',
  row_status           INTEGER NOT NULL DEFAULT 0,
  UNIQUE (users_pk1, registry_key)
);
