-- Criteria of adaptive-release rules (blackboard.persist.content.avlrule.impl.AvailabilityCriteriaDbMap): one
-- row holds the columns of every criteria kind, crit_type (ACL, DATE_RANGE, GRADE_RANGE...) says which.
-- Written by AvailabilityCriteriaDbPersisterImpl through avl_crit_cr. Needs avl_rule.
CREATE SEQUENCE IF NOT EXISTS avl_crit_seq;
CREATE TABLE avl_crit (
  pk1                   INTEGER PRIMARY KEY DEFAULT nextval('avl_crit_seq'),
  avl_rule_pk1          INTEGER NOT NULL REFERENCES avl_rule (pk1) ON DELETE CASCADE,
  crit_type             VARCHAR(30) NOT NULL,
  negate_ind            CHAR(1) NOT NULL DEFAULT 'N',
  start_date            TIMESTAMP,
  end_date              TIMESTAMP,
  max_score             NUMERIC(30, 15),
  min_score             NUMERIC(30, 15),
  reviewed_content_pk1  INTEGER,
  gradebook_main_pk1    INTEGER
);
CREATE INDEX avl_crit_rule_ie ON avl_crit (avl_rule_pk1);

CREATE OR REPLACE FUNCTION avl_crit_cr(OUT p_pk1 BIGINT, p_start_date TIMESTAMP, p_end_date TIMESTAMP,
                                       p_max_score NUMERIC, p_min_score NUMERIC, p_avl_rule_pk1 BIGINT,
                                       p_reviewed_content_pk1 BIGINT, p_gradebook_main_pk1 BIGINT,
                                       p_negate_ind VARCHAR, p_crit_type VARCHAR)
AS $$
BEGIN
  INSERT INTO avl_crit (start_date, end_date, max_score, min_score, avl_rule_pk1, reviewed_content_pk1,
                        gradebook_main_pk1, negate_ind, crit_type)
  VALUES (p_start_date, p_end_date, p_max_score, p_min_score, p_avl_rule_pk1, p_reviewed_content_pk1,
          p_gradebook_main_pk1, COALESCE(p_negate_ind, 'N'), p_crit_type)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
