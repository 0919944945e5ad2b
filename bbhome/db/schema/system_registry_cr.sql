-- Create procedure of system_registry, called by InsertProcedureQuery ("{call system_registry_cr(...)}")
-- when SystemRegistryEntryDbPersisterImpl persists a new entry (SystemRegistryUtil.setString):
-- the insert columns in map order, the key as output.
DROP FUNCTION IF EXISTS system_registry_cr(VARCHAR, VARCHAR, INTEGER, VARCHAR, VARCHAR);
-- The key comes out as BIGINT: InsertProcedureQuery registers the output key as BIGINT.
CREATE OR REPLACE FUNCTION system_registry_cr(OUT p_pk1 BIGINT, p_registry_key VARCHAR, p_registry_value VARCHAR,
                                              p_row_status INTEGER, p_required_ind VARCHAR,
                                              p_registry_long_value VARCHAR)
AS $$
BEGIN
  INSERT INTO system_registry (registry_key, registry_value, row_status, required_ind, registry_long_value)
  VALUES (p_registry_key, p_registry_value, COALESCE(p_row_status, 0), COALESCE(p_required_ind, 'N'), p_registry_long_value)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
