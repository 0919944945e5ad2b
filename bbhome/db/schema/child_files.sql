-- Files that belong to a linked HTML file (blackboard.persist.content.impl.ChildFileDbMap): the pages, images
-- and style sheets uploaded with it, read by ChildFileDbLoaderImpl when a file is loaded heavy. Needs files.
CREATE SEQUENCE IF NOT EXISTS child_files_seq;
CREATE TABLE child_files (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('child_files_seq'),
  files_pk1     INTEGER NOT NULL REFERENCES files (pk1) ON DELETE CASCADE,
  file_name     VARCHAR(1000) NOT NULL,
  link_name     VARCHAR(1000),
  file_size     BIGINT NOT NULL DEFAULT 0,
  storage_type  VARCHAR(10) NOT NULL DEFAULT 'LOCAL'
);
CREATE INDEX child_files_parent_ie ON child_files (files_pk1);
