-- Members of course groups (blackboard.data.course.GroupMembership, GroupMembershipDAO): one row
-- per group and course membership. Needs groups, course_users.
CREATE SEQUENCE IF NOT EXISTS group_users_seq;
CREATE TABLE IF NOT EXISTS group_users (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('group_users_seq'),
  groups_pk1 BIGINT NOT NULL,
  course_users_pk1 BIGINT NOT NULL
);

-- Create procedure of the annotation map of GroupMembership (InsertProcedureQuery): the parameters
-- follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_users_cr(p_groups_pk1 BIGINT, p_course_users_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_users (groups_pk1, course_users_pk1) VALUES (p_groups_pk1, p_course_users_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
