-- Delete procedure of course_users (CourseMembershipDAO.deleteById): removes the membership's group
-- memberships and the membership; the parameters name who deleted it and from where (the context's
-- audit data), which the delete does not keep.
CREATE OR REPLACE FUNCTION course_users_rm(p1 BIGINT, p_modifier_pk1 BIGINT, p_modifier_ip VARCHAR)
RETURNS VOID AS $$
BEGIN
  DELETE FROM group_users WHERE course_users_pk1 = p1;
  DELETE FROM course_users WHERE pk1 = p1;
END;
$$ LANGUAGE plpgsql;
