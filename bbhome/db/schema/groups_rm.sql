-- Delete procedure of groups (DeleteProcedureQuery from GroupDAO.deleteById, after the group's
-- memberships are gone): removes the group's assignments to content and the group row.
CREATE OR REPLACE FUNCTION groups_rm(p_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  DELETE FROM course_content_group WHERE groups_pk1 = p_pk1;
  UPDATE groups SET set_pk1 = NULL WHERE set_pk1 = p_pk1;
  DELETE FROM groups WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
