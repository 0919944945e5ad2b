-- Course groups and group sets (blackboard.data.course.Group, GroupDAO); a set is a group with
-- set_ind 'Y', its groups point to it with set_pk1. Needs course_main.
CREATE SEQUENCE IF NOT EXISTS groups_seq;
CREATE TABLE IF NOT EXISTS groups (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('groups_seq'),
  crsmain_pk1 BIGINT NOT NULL,
  set_pk1 BIGINT,
  set_ind CHAR(1) DEFAULT 'N',
  group_name VARCHAR(333),
  group_description TEXT,
  available_ind CHAR(1) DEFAULT 'Y',
  signup_ind CHAR(1) DEFAULT 'N',
  self_enrl_ind CHAR(1) DEFAULT 'N',
  show_signup_ind CHAR(1) DEFAULT 'N',
  max_enrollment INTEGER NOT NULL DEFAULT 0,
  batch_uid VARCHAR(256),
  uuid VARCHAR(64)
);

-- Create procedure of the annotation map of Group (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION groups_cr(p_crsmain_pk1 BIGINT, p_set_pk1 BIGINT, p_set_ind VARCHAR, p_group_name VARCHAR, p_group_description VARCHAR, p_available_ind VARCHAR, p_signup_ind VARCHAR, p_self_enrl_ind VARCHAR, p_show_signup_ind VARCHAR, p_max_enrollment INTEGER, p_batch_uid VARCHAR, p_uuid VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO groups (crsmain_pk1, set_pk1, set_ind, group_name, group_description, available_ind, signup_ind, self_enrl_ind, show_signup_ind, max_enrollment, batch_uid, uuid)
  VALUES (p_crsmain_pk1, p_set_pk1, COALESCE(p_set_ind, 'N'), p_group_name, p_group_description, COALESCE(p_available_ind, 'Y'), COALESCE(p_signup_ind, 'N'), COALESCE(p_self_enrl_ind, 'N'), COALESCE(p_show_signup_ind, 'N'), COALESCE(p_max_enrollment, 0), p_batch_uid, p_uuid)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
