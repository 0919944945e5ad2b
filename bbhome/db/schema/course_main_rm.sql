-- Remove procedure of course_main, called by DeleteProcedureQuery ("course_main_rm(pk1)") when
-- CourseDbPersisterImpl.deleteById deletes a course or organization: the course's registry entries
-- (course_registry does not cascade) and its groups with their memberships go first; enrollments,
-- content, menu entries, announcements and the other course rows cascade with the row.
CREATE OR REPLACE FUNCTION course_main_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM course_registry WHERE crsmain_pk1 = p_pk1;
  DELETE FROM group_users WHERE groups_pk1 IN (SELECT pk1 FROM groups WHERE crsmain_pk1 = p_pk1);
  DELETE FROM course_content_group WHERE groups_pk1 IN (SELECT pk1 FROM groups WHERE crsmain_pk1 = p_pk1);
  DELETE FROM groups WHERE crsmain_pk1 = p_pk1;
  DELETE FROM course_main WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
