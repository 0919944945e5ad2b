-- Remove procedure of users, called by DeleteProcedureQuery ("users_rm(pk1)") when UserDbPersisterImpl
-- deletes a user: the user's registry entries go first (user_registry does not cascade); enrollments,
-- announcement states and message folders cascade with the row.
CREATE OR REPLACE FUNCTION users_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM user_registry WHERE users_pk1 = p_pk1;
  DELETE FROM users WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
