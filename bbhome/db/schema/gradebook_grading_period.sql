-- Grading periods (GradingPeriod).
CREATE SEQUENCE IF NOT EXISTS gradebook_grading_period_seq;
CREATE TABLE IF NOT EXISTS gradebook_grading_period (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_grading_period_seq'),
  crsmain_pk1 BIGINT,
  title VARCHAR(4000),
  description VARCHAR(4000),
  position INTEGER,
  start_date TIMESTAMP,
  end_date TIMESTAMP
);

-- Create procedure of the annotation map of GradingPeriod (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_grading_period_cr(p_crsmain_pk1 BIGINT, p_title VARCHAR, p_description VARCHAR, p_position INTEGER, p_start_date TIMESTAMP, p_end_date TIMESTAMP, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_grading_period (crsmain_pk1, title, description, position, start_date, end_date)
  VALUES (p_crsmain_pk1, p_title, p_description, p_position, p_start_date, p_end_date)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
