-- Links a rubric evaluation to the entity it evaluates, and whether it was used for grading.
-- Needs evaluation_entity.
CREATE SEQUENCE IF NOT EXISTS rubric_link_seq;
CREATE TABLE IF NOT EXISTS rubric_link (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('rubric_link_seq'),
  eval_entity_pk1 BIGINT,
  used_for_grading_ind CHAR(1) DEFAULT 'N'
);
