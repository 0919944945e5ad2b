-- A rubric associated with an association entity, with whether students see it after grading
-- (read by StudentGradebookRow's rubric feedback). Needs association_entity.
CREATE SEQUENCE IF NOT EXISTS rubric_association_seq;
CREATE TABLE IF NOT EXISTS rubric_association (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('rubric_association_seq'),
  association_entity_pk1 BIGINT,
  display_after_grading CHAR(1) DEFAULT 'N',
  display_graded_rubric CHAR(1) DEFAULT 'N'
);
