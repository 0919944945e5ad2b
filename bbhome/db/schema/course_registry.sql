-- Per-course settings as key and value, mapped by blackboard.persist.registry.impl.CourseRegistryEntryDbMap
-- (CourseRegistryEntryDbLoaderImpl, CourseRegistryEntryDbPersisterImpl). Needs course_main.
CREATE TABLE course_registry (
  pk1                  SERIAL PRIMARY KEY,
  dtcreated            TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  crsmain_pk1          INTEGER NOT NULL REFERENCES course_main (pk1),
  registry_key         VARCHAR(255) NOT NULL,
  registry_value       VARCHAR(4000),
  registry_long_value  TEXT,
  required_ind         CHAR(1) NOT NULL DEFAULT 'N',
  row_status           INTEGER NOT NULL DEFAULT 0,
  UNIQUE (crsmain_pk1, registry_key)
);
