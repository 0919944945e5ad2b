-- Grade history (GradeHistoryEntry, GradeHistoryDAO).
CREATE SEQUENCE IF NOT EXISTS gradebook_log_seq;
CREATE TABLE IF NOT EXISTS gradebook_log (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_log_seq'),
  gradebook_main_pk1 BIGINT,
  user_pk1 BIGINT,
  grade VARCHAR(4000),
  instructor_comments TEXT,
  notes_format_type CHAR(1),
  for_student_comments TEXT,
  feedback_format_type CHAR(1),
  date_logged TIMESTAMP,
  attempt_creation TIMESTAMP,
  deletion_event_ind CHAR(1) DEFAULT 'N',
  modifier_pk1 BIGINT,
  modifier_ipaddress VARCHAR(4000),
  modifier_username VARCHAR(4000),
  modifier_firstname VARCHAR(4000),
  modifier_lastname VARCHAR(4000),
  modifier_role VARCHAR(4000),
  username VARCHAR(4000),
  firstname VARCHAR(4000),
  lastname VARCHAR(4000),
  middlename VARCHAR(4000),
  othername VARCHAR(4000),
  suffix VARCHAR(4000),
  title VARCHAR(4000),
  event_key VARCHAR(4000),
  exempt_ind CHAR(1) DEFAULT 'N',
  graded_anonymously_ind CHAR(1) DEFAULT 'N',
  anonymizing_id BIGINT,
  numeric_grade NUMERIC(30,15),
  attempt_pk1 BIGINT
);

-- Grade history writers (GradeHistoryDAO's audit loggers): record the current state of a grade
-- (gb2_grade_logger) or of an attempt (gb2_attempt_logger) with the user it belongs to and the
-- modifier. p_opcode is the OR of GradeHistoryDAO.OperationType codes; code 2 (DELETED) marks a
-- deletion event, and only code 4 (EXEMPTED) writes the exempt flag (else NULL, which the entry's
-- label reads as no exemption event). The new row's date and key come back in the OUT parameters.
CREATE OR REPLACE FUNCTION gb2_grade_logger(p_pk1 BIGINT, p_modifier_pk1 BIGINT, p_modifier_ip VARCHAR,
                                            p_event_key VARCHAR, p_rubric_eval_pk1 BIGINT, p_opcode INTEGER,
                                            OUT p_date_logged TIMESTAMP, OUT p_gradebook_log_pk1 BIGINT)
AS $$
BEGIN
  p_date_logged := now();
  INSERT INTO gradebook_log (gradebook_main_pk1, user_pk1, grade, numeric_grade, instructor_comments,
                             notes_format_type, for_student_comments, feedback_format_type, date_logged,
                             deletion_event_ind, exempt_ind, modifier_pk1, modifier_ipaddress,
                             modifier_username, modifier_firstname, modifier_lastname, username, firstname,
                             lastname, middlename, othername, suffix, title, event_key)
  SELECT g.gradebook_main_pk1, u.pk1, g.manual_grade, g.manual_score, g.comments, g.notes_format_type,
         g.for_student_comments, g.feedback_format_type, p_date_logged,
         CASE WHEN (p_opcode & 2) <> 0 THEN 'Y' ELSE 'N' END,
         CASE WHEN (p_opcode & 4) <> 0 THEN COALESCE(g.exempt_ind, 'N') END, p_modifier_pk1,
         p_modifier_ip, mu.user_id, mu.firstname, mu.lastname, u.user_id, u.firstname, u.lastname,
         u.middlename, u.othername, u.suffix, u.title, p_event_key
  FROM gradebook_grade g
  LEFT JOIN course_users cu ON cu.pk1 = g.course_users_pk1
  LEFT JOIN users u ON u.pk1 = cu.users_pk1
  LEFT JOIN users mu ON mu.pk1 = p_modifier_pk1
  WHERE g.pk1 = p_pk1
  RETURNING pk1 INTO p_gradebook_log_pk1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION gb2_attempt_logger(p_pk1 BIGINT, p_modifier_pk1 BIGINT, p_modifier_ip VARCHAR,
                                              p_event_key VARCHAR, p_rubric_eval_pk1 BIGINT, p_opcode INTEGER,
                                              OUT p_date_logged TIMESTAMP, OUT p_gradebook_log_pk1 BIGINT)
AS $$
BEGIN
  p_date_logged := now();
  INSERT INTO gradebook_log (gradebook_main_pk1, user_pk1, attempt_pk1, attempt_creation, grade, numeric_grade,
                             instructor_comments, notes_format_type, for_student_comments, feedback_format_type,
                             date_logged, deletion_event_ind, exempt_ind, graded_anonymously_ind, modifier_pk1,
                             modifier_ipaddress, modifier_username, modifier_firstname, modifier_lastname,
                             username, firstname, lastname, middlename, othername, suffix, title, event_key)
  SELECT g.gradebook_main_pk1, u.pk1, a.pk1, a.date_added, a.grade, a.score, a.instructor_notes,
         a.notes_format_type, a.instructor_comments, a.feedback_format_type, p_date_logged,
         CASE WHEN (p_opcode & 2) <> 0 THEN 'Y' ELSE 'N' END,
         CASE WHEN (p_opcode & 4) <> 0 THEN COALESCE(a.exempt_ind, 'N') END,
         COALESCE(a.graded_anonymously_ind, 'N'), p_modifier_pk1, p_modifier_ip, mu.user_id, mu.firstname,
         mu.lastname, u.user_id, u.firstname, u.lastname, u.middlename, u.othername, u.suffix, u.title,
         p_event_key
  FROM attempt a
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  LEFT JOIN course_users cu ON cu.pk1 = g.course_users_pk1
  LEFT JOIN users u ON u.pk1 = cu.users_pk1
  LEFT JOIN users mu ON mu.pk1 = p_modifier_pk1
  WHERE a.pk1 = p_pk1
  RETURNING pk1 INTO p_gradebook_log_pk1;
END;
$$ LANGUAGE plpgsql;
