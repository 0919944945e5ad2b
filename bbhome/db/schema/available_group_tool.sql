-- The course tools turned on for each group (AvailableGroupToolDAO; CourseGroupManagerImpl lists a
-- course's group tools from it): one row per group and tool application handle ("blogs",
-- "journal", ...).
CREATE TABLE available_group_tool (
  group_pk1    INTEGER NOT NULL REFERENCES groups (pk1) ON DELETE CASCADE,
  application  VARCHAR(255) NOT NULL,
  PRIMARY KEY (group_pk1, application)
);
