-- Links from course objects (content items, announcements...) to the content-system resources they
-- embed (blackboard.platform.contentsystem.data.CSResourceLink, kept by CSResourceLinkDAO; written
-- by the content system's ResourceLinkManager when a text with embedded files is saved).
CREATE TABLE cs_resource_link (
  pk1               SERIAL PRIMARY KEY,
  crsmain_pk1       INTEGER REFERENCES course_main (pk1) ON DELETE CASCADE,
  parent_pk1        INTEGER NOT NULL,
  parent_data_type  VARCHAR(255) NOT NULL,
  resource_id       VARCHAR(255) NOT NULL,
  version           INTEGER,
  storage_type      VARCHAR(16) NOT NULL DEFAULT 'PUBLIC'
);
CREATE INDEX cs_resource_link_parent_ix ON cs_resource_link (parent_pk1, parent_data_type);
CREATE INDEX cs_resource_link_resource_ix ON cs_resource_link (resource_id);

-- Create procedure called by InsertProcedureQuery when CSResourceLinkDAO persists a new link.
CREATE OR REPLACE FUNCTION cs_resource_link_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_parent_pk1 BIGINT,
                                               p_parent_data_type VARCHAR, p_resource_id VARCHAR,
                                               p_version INTEGER, p_storage_type VARCHAR)
AS $$
BEGIN
  INSERT INTO cs_resource_link (crsmain_pk1, parent_pk1, parent_data_type, resource_id, version, storage_type)
  VALUES (p_crsmain_pk1, p_parent_pk1, p_parent_data_type, p_resource_id, p_version,
          COALESCE(p_storage_type, 'PUBLIC'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
