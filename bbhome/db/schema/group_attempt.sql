-- Attempts of a group (GroupAttempt).
CREATE SEQUENCE IF NOT EXISTS group_attempt_seq;
CREATE TABLE IF NOT EXISTS group_attempt (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('group_attempt_seq'),
  gradebook_main_pk1 BIGINT,
  qti_result_data_pk1 BIGINT,
  course_content_group_pk1 BIGINT,
  users_pk1 BIGINT,
  groups_pk1 BIGINT,
  group_name VARCHAR(4000),
  grade VARCHAR(4000),
  score NUMERIC(30,15),
  instructor_notes TEXT,
  notes_format_type CHAR(1),
  instructor_comments TEXT,
  feedback_format_type CHAR(1),
  student_comments TEXT,
  comment_public_ind CHAR(1) DEFAULT 'N',
  date_added TIMESTAMP DEFAULT now(),
  date_modified TIMESTAMP DEFAULT now(),
  attempt_date TIMESTAMP,
  first_graded_date TIMESTAMP,
  last_graded_date TIMESTAMP,
  status INTEGER,
  student_submission TEXT,
  text_format_type CHAR(1),
  graded_anonymously_ind CHAR(1) DEFAULT 'N',
  reconciliation_mode VARCHAR(50),
  show_staged_feedback VARCHAR(50),
  ready_to_post_ind CHAR(1) DEFAULT 'N',
  locked_grp_atmpt_actvty_pk1 BIGINT
);

-- Create procedure of the group attempt DAO (the annotation map of GroupAttempt) (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_attempt_cr(p_gradebook_main_pk1 BIGINT, p_qti_result_data_pk1 BIGINT, p_course_content_group_pk1 BIGINT, p_users_pk1 BIGINT, p_groups_pk1 BIGINT, p_group_name VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_student_comments TEXT, p_comment_public_ind VARCHAR, p_date_added TIMESTAMP, p_date_modified TIMESTAMP, p_attempt_date TIMESTAMP, p_first_graded_date TIMESTAMP, p_last_graded_date TIMESTAMP, p_status INTEGER, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_locked_grp_atmpt_actvty_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_attempt (gradebook_main_pk1, qti_result_data_pk1, course_content_group_pk1, users_pk1, groups_pk1, group_name, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, student_comments, comment_public_ind, date_added, date_modified, attempt_date, first_graded_date, last_graded_date, status, student_submission, text_format_type, graded_anonymously_ind, reconciliation_mode, show_staged_feedback, ready_to_post_ind, locked_grp_atmpt_actvty_pk1)
  VALUES (p_gradebook_main_pk1, p_qti_result_data_pk1, p_course_content_group_pk1, p_users_pk1, p_groups_pk1, p_group_name, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, p_student_comments, p_comment_public_ind, COALESCE(p_date_added, now()), COALESCE(p_date_modified, now()), p_attempt_date, p_first_graded_date, p_last_graded_date, p_status, p_student_submission, p_text_format_type, p_graded_anonymously_ind, p_reconciliation_mode, p_show_staged_feedback, p_ready_to_post_ind, p_locked_grp_atmpt_actvty_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
