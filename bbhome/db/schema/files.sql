-- Files of content items (blackboard.persist.content.impl.ContentFileDbMap): name, link name, size, storage
-- (LOCAL, CS, PUBLIC) and how the item shows it (LINK, EMBED, PACKAGE). Written by ContentFileDbPersisterImpl
-- through files_cr; course_contents_files links them to their items.
CREATE SEQUENCE IF NOT EXISTS files_seq;
CREATE TABLE files (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('files_seq'),
  dtcreated     TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified    TIMESTAMP NOT NULL DEFAULT now(),
  file_name     VARCHAR(1000) NOT NULL,
  link_name     VARCHAR(1000),
  file_size     BIGINT NOT NULL DEFAULT 0,
  storage_type  VARCHAR(10) NOT NULL DEFAULT 'LOCAL',
  file_action   VARCHAR(10) NOT NULL DEFAULT 'LINK'
);

CREATE OR REPLACE FUNCTION files_cr(OUT p_pk1 BIGINT, p_file_name VARCHAR, p_link_name VARCHAR, p_file_size BIGINT,
                                    p_storage_type VARCHAR, p_file_action VARCHAR)
AS $$
BEGIN
  INSERT INTO files (file_name, link_name, file_size, storage_type, file_action)
  VALUES (p_file_name, p_link_name, COALESCE(p_file_size, 0), COALESCE(p_storage_type, 'LOCAL'),
          COALESCE(p_file_action, 'LINK'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
