-- Graders of a column that uses delegated grading, with the students they grade: all, the members
-- of some groups (delegated_grader_group), a random set (delegated_grader_user) or none
-- (DelegatedGrader, DelegatedGraderDAO). type holds the GraderType name.
CREATE SEQUENCE IF NOT EXISTS delegated_grader_seq;
CREATE TABLE IF NOT EXISTS delegated_grader (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('delegated_grader_seq'),
  gradebook_main_pk1 BIGINT NOT NULL,
  users_pk1 BIGINT NOT NULL,
  type VARCHAR(20) NOT NULL DEFAULT 'ALL',
  random_count INTEGER DEFAULT 0,
  can_view_others_ind CHAR(1) DEFAULT 'Y',
  can_reconcile_ind CHAR(1)
);

-- Create procedure of the annotation map of DelegatedGrader (InsertProcedureQuery): the parameters
-- follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION delegated_grader_cr(p_gradebook_main_pk1 BIGINT, p_users_pk1 BIGINT, p_type VARCHAR, p_random_count INTEGER, p_can_view_others_ind VARCHAR, p_can_reconcile_ind VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO delegated_grader (gradebook_main_pk1, users_pk1, type, random_count, can_view_others_ind, can_reconcile_ind)
  VALUES (p_gradebook_main_pk1, p_users_pk1, COALESCE(p_type, 'ALL'), COALESCE(p_random_count, 0), COALESCE(p_can_view_others_ind, 'Y'), p_can_reconcile_ind)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
