-- Attempts of a grade (AttemptDetail; the old API's Attempt, AttemptDbMap).
CREATE SEQUENCE IF NOT EXISTS attempt_seq;
CREATE TABLE IF NOT EXISTS attempt (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('attempt_seq'),
  gradebook_grade_pk1 BIGINT,
  comment_public_ind CHAR(1) DEFAULT 'N',
  attempt_date TIMESTAMP,
  exempt_ind CHAR(1) DEFAULT 'N',
  group_attempt_pk1 BIGINT,
  student_comments TEXT,
  override_ind VARCHAR(50),
  student_submission TEXT,
  text_format_type CHAR(1),
  show_staged_feedback VARCHAR(50),
  expected_end_date TIMESTAMP,
  ready_to_post_ind CHAR(1) DEFAULT 'N',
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

-- Create procedure of the old gradebook API's persister (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(OUT p_pk1 BIGINT, p_gradebook_grade_pk1 BIGINT, p_qti_result_data_pk1 BIGINT, p_score NUMERIC, p_grade VARCHAR, p_status INTEGER, p_attempt_date TIMESTAMP, p_date_added TIMESTAMP, p_date_modified TIMESTAMP, p_student_comments VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_comment_public_ind VARCHAR, p_linkrefid VARCHAR, p_exempt_ind VARCHAR, p_graded_anonymously_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, qti_result_data_pk1, score, grade, status, attempt_date, date_added, date_modified, student_comments, student_submission, text_format_type, instructor_comments, feedback_format_type, instructor_notes, notes_format_type, comment_public_ind, linkrefid, exempt_ind, graded_anonymously_ind)
  VALUES (p_gradebook_grade_pk1, p_qti_result_data_pk1, p_score, p_grade, p_status, p_attempt_date, COALESCE(p_date_added, now()), COALESCE(p_date_modified, now()), p_student_comments, p_student_submission, p_text_format_type, p_instructor_comments, p_feedback_format_type, p_instructor_notes, p_notes_format_type, p_comment_public_ind, p_linkrefid, p_exempt_ind, p_graded_anonymously_ind)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO (the annotation map of AttemptDetail) (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_exempt_ind VARCHAR, p_group_attempt_pk1 BIGINT, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, exempt_ind, group_attempt_pk1, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_exempt_ind, p_group_attempt_pk1, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- AttemptDAO.persistAttemptGradeHelper leaves the group attempt, the exempt flag, and the notes and
-- feedback out of a save when they are unset or unchanged; the subsets below have their own create
-- procedures. Leaving out only one of notes and feedback gives a signature that cannot be told
-- apart from the other by its types, so those saves find no procedure rather than a wrong one.

-- Create procedure of AttemptDAO without the group attempt (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_exempt_ind VARCHAR, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, exempt_ind, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_exempt_ind, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the exempt flag (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_group_attempt_pk1 BIGINT, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, group_attempt_pk1, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_group_attempt_pk1, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the notes and feedback (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_exempt_ind VARCHAR, p_group_attempt_pk1 BIGINT, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, exempt_ind, group_attempt_pk1, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_exempt_ind, p_group_attempt_pk1, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the group attempt, exempt flag (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_notes VARCHAR, p_notes_format_type VARCHAR, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, instructor_notes, notes_format_type, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, p_instructor_notes, p_notes_format_type, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the group attempt, notes and feedback (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_exempt_ind VARCHAR, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, exempt_ind, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_exempt_ind, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the exempt flag, notes and feedback (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_group_attempt_pk1 BIGINT, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, group_attempt_pk1, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_group_attempt_pk1, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of AttemptDAO without the group attempt, exempt flag, notes and feedback (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Removes an attempt (AttemptDAO.deleteById): with p_log_delete 'Y' the deletion is first recorded
-- in the grade history; the grade's attempt pointers are recomputed afterwards. The one-argument
-- form (DeleteProcedureQuery) always records the deletion.
-- AttemptDAO.deleteByGroupAttemptId calls the same two-argument form with a group attempt's key;
-- PostgreSQL cannot tell the two apart by type, and this form removes by attempt key.
CREATE OR REPLACE FUNCTION attempt_rm(p_pk1 BIGINT, p_log_delete VARCHAR) RETURNS VOID
AS $$
DECLARE
  v_grade BIGINT;
  v_date TIMESTAMP;
  v_log BIGINT;
BEGIN
  SELECT gradebook_grade_pk1 INTO v_grade FROM attempt WHERE pk1 = p_pk1;
  IF p_log_delete = 'Y' THEN
    SELECT * INTO v_date, v_log FROM gb2_attempt_logger(p_pk1, NULL, NULL, 'attempt.deleted', NULL, 2);
  END IF;
  DELETE FROM attempt_files WHERE attempt_pk1 = p_pk1;
  DELETE FROM attempt WHERE pk1 = p_pk1;
  IF v_grade IS NOT NULL THEN
    PERFORM update_gradebook_grade(NULL, v_grade);
  END IF;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION attempt_rm(p_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  PERFORM attempt_rm(p_pk1, 'Y');
END;
$$ LANGUAGE plpgsql;

-- Columns that the old gradebook API's attempt map writes (AttemptDbMap through attempt_cr above):
-- the assessment result an attempt comes from and the link reference of its tool.
ALTER TABLE attempt ADD COLUMN IF NOT EXISTS qti_result_data_pk1 BIGINT;
ALTER TABLE attempt ADD COLUMN IF NOT EXISTS linkrefid VARCHAR(4000);

-- Variant of the create procedure for a grade saved with feedback but no change to the exempt flag,
-- the group attempt or the instructor notes (AttemptDAO.persistAttemptGradeWithHistoryLog from
-- CollabGradeManagerImpl.gradeAndLogGradeChange).
CREATE OR REPLACE FUNCTION attempt_cr(p_gradebook_grade_pk1 BIGINT, p_comment_public_ind VARCHAR, p_attempt_date TIMESTAMP, p_student_comments TEXT, p_override_ind VARCHAR, p_student_submission VARCHAR, p_text_format_type VARCHAR, p_show_staged_feedback VARCHAR, p_ready_to_post_ind VARCHAR, p_grade VARCHAR, p_score NUMERIC, p_instructor_comments VARCHAR, p_feedback_format_type VARCHAR, p_date_added TIMESTAMP, p_status INTEGER, p_graded_anonymously_ind VARCHAR, p_reconciliation_mode VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt (gradebook_grade_pk1, comment_public_ind, attempt_date, student_comments, override_ind, student_submission, text_format_type, show_staged_feedback, ready_to_post_ind, grade, score, instructor_comments, feedback_format_type, date_added, status, graded_anonymously_ind, reconciliation_mode)
  VALUES (p_gradebook_grade_pk1, p_comment_public_ind, p_attempt_date, p_student_comments, p_override_ind, p_student_submission, p_text_format_type, p_show_staged_feedback, p_ready_to_post_ind, p_grade, p_score, p_instructor_comments, p_feedback_format_type, COALESCE(p_date_added, now()), p_status, p_graded_anonymously_ind, p_reconciliation_mode)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
