-- A rubric evaluation: its comments for the student, through its association and link
-- (read by StudentGradebookRow's rubric feedback). Needs rubric_association, rubric_link.
CREATE SEQUENCE IF NOT EXISTS rubric_eval_seq;
CREATE TABLE IF NOT EXISTS rubric_eval (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('rubric_eval_seq'),
  rubric_association_pk1 BIGINT,
  rubric_link_pk1 BIGINT,
  comments TEXT
);
