-- Tools turned on for a course group or group set (one row per group and application handle).
-- GroupDAO.syncGroupsToGroupSet copies a set's rows onto each of its groups. Needs groups.
CREATE TABLE group_application (
  pk1          SERIAL PRIMARY KEY,
  groups_pk1   BIGINT NOT NULL REFERENCES groups (pk1) ON DELETE CASCADE,
  application  VARCHAR(255) NOT NULL
);
CREATE INDEX group_application_groups_ie ON group_application (groups_pk1);
