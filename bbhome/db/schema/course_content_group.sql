-- Group assignments: the groups that a group content item (assignment) is assigned to
-- (blackboard.platform.coursecontent.GroupAssignment, GroupAssignmentDAO). The group name is kept
-- in step with the group (GroupDAO.persist -> GroupAssignmentDAO.syncGroupName).
CREATE SEQUENCE IF NOT EXISTS course_content_group_seq;
CREATE TABLE course_content_group (
  pk1                  INTEGER PRIMARY KEY DEFAULT nextval('course_content_group_seq'),
  course_contents_pk1  INTEGER NOT NULL,
  groups_pk1           INTEGER NOT NULL,
  assigned_ind         CHAR(1) NOT NULL DEFAULT 'Y',
  position             INTEGER,
  group_name           VARCHAR(333),
  UNIQUE (course_contents_pk1, groups_pk1)
);
CREATE INDEX course_content_group_grp_ix ON course_content_group (groups_pk1);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new group assignment.
CREATE OR REPLACE FUNCTION course_content_group_cr(OUT p_pk1 BIGINT, p_course_contents_pk1 BIGINT, p_groups_pk1 BIGINT,
                                                   p_assigned_ind VARCHAR, p_position INTEGER, p_group_name VARCHAR)
AS $$
BEGIN
  INSERT INTO course_content_group (course_contents_pk1, groups_pk1, assigned_ind, position, group_name)
  VALUES (p_course_contents_pk1, p_groups_pk1, COALESCE(p_assigned_ind, 'Y'), p_position, p_group_name)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
