-- Adaptive-release rules (blackboard.persist.content.avlrule.impl.AvailabilityRuleDbMap): the rules of a content
-- item, all of whose criteria (avl_crit) must hold for the item to be available. rule_type: U user, S system,
-- P primary. Written by AvailabilityRuleDbPersisterImpl through avl_rule_cr.
CREATE SEQUENCE IF NOT EXISTS avl_rule_seq;
CREATE TABLE avl_rule (
  pk1                  INTEGER PRIMARY KEY DEFAULT nextval('avl_rule_seq'),
  dtcreated            TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  course_contents_pk1  INTEGER NOT NULL,
  title                VARCHAR(333),
  rule_type            CHAR(1) NOT NULL DEFAULT 'U'
);
CREATE INDEX avl_rule_content_ie ON avl_rule (course_contents_pk1);

CREATE OR REPLACE FUNCTION avl_rule_cr(OUT p_pk1 BIGINT, p_course_contents_pk1 BIGINT, p_title VARCHAR,
                                       p_rule_type VARCHAR)
AS $$
BEGIN
  INSERT INTO avl_rule (course_contents_pk1, title, rule_type)
  VALUES (p_course_contents_pk1, p_title, COALESCE(p_rule_type, 'U'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
