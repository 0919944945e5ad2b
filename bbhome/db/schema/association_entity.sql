-- What a rubric is associated with: a grade column (read by StudentGradebookRow's rubric feedback).
CREATE SEQUENCE IF NOT EXISTS association_entity_seq;
CREATE TABLE IF NOT EXISTS association_entity (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('association_entity_seq'),
  gradebook_main_pk1 BIGINT
);
