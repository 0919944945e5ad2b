-- Grades of one student in one column (GradeDetail; the old API's Outcome, OutcomeDbMap).
CREATE SEQUENCE IF NOT EXISTS gradebook_grade_seq;
CREATE TABLE IF NOT EXISTS gradebook_grade (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_grade_seq'),
  gradebook_main_pk1 BIGINT,
  course_users_pk1 BIGINT,
  batch_uid VARCHAR(4000),
  manual_grade VARCHAR(4000),
  manual_score NUMERIC(30,15),
  last_override_date TIMESTAMP,
  average_score NUMERIC(30,15),
  highest_attempt_pk1 BIGINT,
  lowest_attempt_pk1 BIGINT,
  last_attempt_pk1 BIGINT,
  first_attempt_pk1 BIGINT,
  last_graded_attempt_pk1 BIGINT,
  first_graded_attempt_pk1 BIGINT,
  exempt_attempt_ind CHAR(1) DEFAULT 'N',
  comments TEXT,
  notes_format_type CHAR(1),
  for_student_comments TEXT,
  feedback_format_type CHAR(1),
  status INTEGER,
  version BIGINT DEFAULT 1,
  exempt_ind CHAR(1) DEFAULT 'N',
  excluded_ind CHAR(1) DEFAULT 'N',
  up_first_graded_attempt_pk1 BIGINT,
  up_last_graded_attempt_pk1 BIGINT,
  up_highest_attempt_pk1 BIGINT,
  up_lowest_attempt_pk1 BIGINT,
  up_average_score NUMERIC(30,15),
  pending_manual_grade VARCHAR(4000),
  pending_manual_score NUMERIC(30,15),
  perf_code_pk1 BIGINT,
  automatic_zero CHAR(1)
);

-- Removes a grade with its attempts (OutcomeDbPersisterImpl.deleteById through DeleteByIdQuery,
-- which binds the key as NUMERIC).
CREATE OR REPLACE FUNCTION gradebook_grade_rm(p_pk1 NUMERIC) RETURNS VOID
AS $$
BEGIN
  DELETE FROM attempt WHERE gradebook_grade_pk1 = p_pk1;
  DELETE FROM gradebook_grade WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Recomputes the attempt pointers and the average score of a grade from its attempts: first and
-- last by attempt date, highest and lowest score and the average among completed (status 7)
-- attempts, first and last graded among graded ones (status 7 to 9). The attempt argument is
-- accepted for callers that name the changed attempt; all attempts are considered.
CREATE OR REPLACE FUNCTION update_gradebook_grade(p_attempt_pk1 BIGINT, p_gradebook_grade_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  UPDATE gradebook_grade g SET
    first_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                         ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                        ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    highest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = 7
                           ORDER BY a.score DESC NULLS LAST, a.pk1 LIMIT 1),
    lowest_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = 7
                          ORDER BY a.score NULLS LAST, a.pk1 LIMIT 1),
    first_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                                AND a.status IN (7, 8, 9) ORDER BY a.attempt_date, a.pk1 LIMIT 1),
    last_graded_attempt_pk1 = (SELECT a.pk1 FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1
                               AND a.status IN (7, 8, 9) ORDER BY a.attempt_date DESC, a.pk1 DESC LIMIT 1),
    average_score = (SELECT AVG(a.score) FROM attempt a WHERE a.gradebook_grade_pk1 = g.pk1 AND a.status = 7)
  WHERE g.pk1 = p_gradebook_grade_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the old gradebook API's persister (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_grade_cr(OUT p_pk1 BIGINT, p_course_users_pk1 BIGINT, p_gradebook_main_pk1 BIGINT, p_status INTEGER, p_highest_attempt_pk1 BIGINT, p_lowest_attempt_pk1 BIGINT, p_last_attempt_pk1 BIGINT, p_first_attempt_pk1 BIGINT, p_average_score NUMERIC, p_manual_grade VARCHAR, p_manual_score NUMERIC)
AS $$
BEGIN
  INSERT INTO gradebook_grade (course_users_pk1, gradebook_main_pk1, status, highest_attempt_pk1, lowest_attempt_pk1, last_attempt_pk1, first_attempt_pk1, average_score, manual_grade, manual_score)
  VALUES (p_course_users_pk1, p_gradebook_main_pk1, p_status, p_highest_attempt_pk1, p_lowest_attempt_pk1, p_last_attempt_pk1, p_first_attempt_pk1, p_average_score, p_manual_grade, p_manual_score)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of GradeDetailDAO (the annotation map of GradeDetail) (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_grade_cr(p_gradebook_main_pk1 BIGINT, p_course_users_pk1 BIGINT, p_batch_uid VARCHAR, p_manual_grade VARCHAR, p_manual_score NUMERIC, p_last_override_date TIMESTAMP, p_average_score NUMERIC, p_highest_attempt_pk1 BIGINT, p_lowest_attempt_pk1 BIGINT, p_last_attempt_pk1 BIGINT, p_first_attempt_pk1 BIGINT, p_last_graded_attempt_pk1 BIGINT, p_first_graded_attempt_pk1 BIGINT, p_exempt_attempt_ind VARCHAR, p_comments VARCHAR, p_notes_format_type VARCHAR, p_for_student_comments VARCHAR, p_feedback_format_type VARCHAR, p_status INTEGER, p_exempt_ind VARCHAR, p_excluded_ind VARCHAR, p_up_first_graded_attempt_pk1 BIGINT, p_up_last_graded_attempt_pk1 BIGINT, p_up_highest_attempt_pk1 BIGINT, p_up_lowest_attempt_pk1 BIGINT, p_up_average_score NUMERIC, p_pending_manual_grade VARCHAR, p_pending_manual_score NUMERIC, p_perf_code_pk1 BIGINT, p_automatic_zero VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_grade (gradebook_main_pk1, course_users_pk1, batch_uid, manual_grade, manual_score, last_override_date, average_score, highest_attempt_pk1, lowest_attempt_pk1, last_attempt_pk1, first_attempt_pk1, last_graded_attempt_pk1, first_graded_attempt_pk1, exempt_attempt_ind, comments, notes_format_type, for_student_comments, feedback_format_type, status, exempt_ind, excluded_ind, up_first_graded_attempt_pk1, up_last_graded_attempt_pk1, up_highest_attempt_pk1, up_lowest_attempt_pk1, up_average_score, pending_manual_grade, pending_manual_score, perf_code_pk1, automatic_zero)
  VALUES (p_gradebook_main_pk1, p_course_users_pk1, p_batch_uid, p_manual_grade, p_manual_score, p_last_override_date, p_average_score, p_highest_attempt_pk1, p_lowest_attempt_pk1, p_last_attempt_pk1, p_first_attempt_pk1, p_last_graded_attempt_pk1, p_first_graded_attempt_pk1, p_exempt_attempt_ind, p_comments, p_notes_format_type, p_for_student_comments, p_feedback_format_type, p_status, p_exempt_ind, p_excluded_ind, p_up_first_graded_attempt_pk1, p_up_last_graded_attempt_pk1, p_up_highest_attempt_pk1, p_up_lowest_attempt_pk1, p_up_average_score, p_pending_manual_grade, p_pending_manual_score, p_perf_code_pk1, p_automatic_zero)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- One-argument form: GradeDetailDAO.updateGrade passes a grade's key, AttemptDAO.updateGrade an
-- attempt's key, both as BIGINT. Recomputing a grade's pointers is idempotent, so the form
-- recomputes the grade with that key and the grade of the attempt with that key, whichever exist.
CREATE OR REPLACE FUNCTION update_gradebook_grade(p_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  PERFORM update_gradebook_grade(NULL, p_pk1);
  PERFORM update_gradebook_grade(p_pk1, (SELECT gradebook_grade_pk1 FROM attempt WHERE pk1 = p_pk1));
END;
$$ LANGUAGE plpgsql;

-- Grade center upgrade of one course (UseOnlyGradedForGradingUpgradeOperation): recomputes the
-- attempt pointers and the average of every grade of the course's columns, so that the grades
-- count only graded attempts (see update_gradebook_grade).
CREATE OR REPLACE FUNCTION use_only_graded_attempts_upgr(p_course_pk1 BIGINT) RETURNS VOID
AS $$
DECLARE
  r RECORD;
BEGIN
  FOR r IN SELECT g.pk1 FROM gradebook_grade g JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
           WHERE m.crsmain_pk1 = p_course_pk1 LOOP
    PERFORM update_gradebook_grade(NULL, r.pk1);
  END LOOP;
END;
$$ LANGUAGE plpgsql;
