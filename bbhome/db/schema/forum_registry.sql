-- Forum settings as key and value (e.g. FORUM_GRADE_HANDLE, ALLOW_FORUM_GRADING), mapped by
-- blackboard.persist.registry.impl.ForumRegistryEntryDbMap; ForumManagerImpl reads them.
CREATE SEQUENCE IF NOT EXISTS forum_registry_seq;
CREATE TABLE forum_registry (
  pk1                  INTEGER PRIMARY KEY DEFAULT nextval('forum_registry_seq'),
  dtcreated            TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  forummain_pk1        INTEGER NOT NULL REFERENCES forum_main (pk1) ON DELETE CASCADE,
  registry_key         VARCHAR(255) NOT NULL,
  registry_value       VARCHAR(4000),
  registry_long_value  TEXT,
  required_ind         CHAR(1) NOT NULL DEFAULT 'N',
  row_status           INTEGER NOT NULL DEFAULT 0
);
