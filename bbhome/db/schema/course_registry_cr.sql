DROP FUNCTION IF EXISTS course_registry_cr(VARCHAR, VARCHAR, BIGINT, INTEGER, VARCHAR, VARCHAR);
-- Create procedure of course_registry, called by InsertProcedureQuery ("{call course_registry_cr(...)}")
-- when CourseRegistryEntryDbPersisterImpl persists a new entry (CourseRegistryUtil.setString):
-- the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION course_registry_cr(OUT p_pk1 BIGINT, p_registry_key VARCHAR, p_registry_value VARCHAR,
                                              p_crsmain_pk1 BIGINT, p_row_status INTEGER, p_required_ind VARCHAR,
                                              p_registry_long_value VARCHAR)
AS $$
BEGIN
  INSERT INTO course_registry (registry_key, registry_value, crsmain_pk1, row_status, required_ind, registry_long_value)
  VALUES (p_registry_key, p_registry_value, p_crsmain_pk1, COALESCE(p_row_status, 0), COALESCE(p_required_ind, 'N'),
          p_registry_long_value)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
