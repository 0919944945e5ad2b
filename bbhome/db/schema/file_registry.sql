-- Settings of content files as key and value (blackboard.persist.registry.impl.FileRegistryEntryDbMap), read
-- by FileRegistryEntryDbLoaderImpl when a file is loaded heavy. Needs files.
CREATE SEQUENCE IF NOT EXISTS file_registry_seq;
CREATE TABLE file_registry (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('file_registry_seq'),
  files_pk1       INTEGER NOT NULL REFERENCES files (pk1) ON DELETE CASCADE,
  registry_key    VARCHAR(255) NOT NULL,
  registry_value  VARCHAR(4000),
  UNIQUE (files_pk1, registry_key)
);
