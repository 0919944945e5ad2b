-- Grades that one delegated grader gives to a group attempt before they are reconciled
-- (GroupAttemptStagedGrading, GroupAttemptStagedGradingDAO). Needs group_attempt.
CREATE SEQUENCE IF NOT EXISTS grp_attempt_staged_grading_seq;
CREATE TABLE IF NOT EXISTS group_attempt_staged_grading (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('grp_attempt_staged_grading_seq'),
  group_attempt_pk1 BIGINT NOT NULL,
  grader_user_pk1 BIGINT,
  pending_anonymous_ind CHAR(1) DEFAULT 'N',
  show_fb_to_stu_ind CHAR(1) DEFAULT 'Y',
  grade VARCHAR(4000),
  score NUMERIC(30,15),
  instructor_notes TEXT,
  notes_format_type CHAR(1),
  instructor_comments TEXT,
  feedback_format_type CHAR(1),
  date_added TIMESTAMP DEFAULT now(),
  date_modified TIMESTAMP DEFAULT now(),
  first_graded_date TIMESTAMP,
  last_graded_date TIMESTAMP,
  status INTEGER,
  graded_anonymously_ind CHAR(1) DEFAULT 'N',
  reconciliation_mode VARCHAR(50)
);

-- Create procedure of the annotation map of GroupAttemptStagedGrading (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_attempt_staged_grading_cr(p_group_attempt_pk1 BIGINT, p_grader_user_pk1 BIGINT, p_pending_anonymous_ind VARCHAR, p_show_fb_to_stu_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_attempt_staged_grading (group_attempt_pk1, grader_user_pk1, pending_anonymous_ind, show_fb_to_stu_ind, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_group_attempt_pk1, p_grader_user_pk1, p_pending_anonymous_ind, p_show_fb_to_stu_ind, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
