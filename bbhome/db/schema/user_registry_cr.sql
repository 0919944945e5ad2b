-- Create procedure of user_registry, called by InsertProcedureQuery ("{call user_registry_cr(...)}")
-- when UserRegistryEntryDbPersisterImpl persists a new entry (UserRegistryUtil, the permanent user
-- data of UserDataServiceImpl such as the My Places settings): the insert columns in map order
-- (key, value, user id as pk1 and pk2, row status, required, long value), the key as output.
CREATE OR REPLACE FUNCTION user_registry_cr(OUT p_pk1 BIGINT, p_registry_key VARCHAR, p_registry_value VARCHAR,
                                            p_users_pk1 BIGINT, p_users_sos_id_pk2 INTEGER, p_row_status INTEGER,
                                            p_required_ind VARCHAR, p_registry_long_value VARCHAR)
AS $$
BEGIN
  INSERT INTO user_registry (registry_key, registry_value, users_pk1, users_sos_id_pk2, row_status, required_ind,
                             registry_long_value)
  VALUES (p_registry_key, p_registry_value, p_users_pk1, p_users_sos_id_pk2, COALESCE(p_row_status, 0),
          COALESCE(p_required_ind, 'N'), p_registry_long_value)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
