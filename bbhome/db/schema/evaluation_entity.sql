-- What a rubric evaluation evaluates: an attempt, a group attempt, or a grade history entry
-- (gradebook_log) (GradeHistoryDAO.clearHistory removes the history ones of a course;
-- StudentGradebookRow reads the attempt ones).
CREATE SEQUENCE IF NOT EXISTS evaluation_entity_seq;
CREATE TABLE IF NOT EXISTS evaluation_entity (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('evaluation_entity_seq'),
  attempt_pk1 BIGINT,
  group_attempt_pk1 BIGINT,
  gradebook_log_pk1 BIGINT
);
