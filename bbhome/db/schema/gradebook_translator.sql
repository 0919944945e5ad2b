-- Grading schemas (GradingSchema; the old API's OutcomeDefinitionScale).
CREATE SEQUENCE IF NOT EXISTS gradebook_translator_seq;
CREATE TABLE IF NOT EXISTS gradebook_translator (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_translator_seq'),
  crsmain_pk1 BIGINT,
  batch_uid VARCHAR(4000),
  description VARCHAR(4000),
  version BIGINT DEFAULT 1,
  user_defined CHAR(1),
  title VARCHAR(4000),
  scale_type VARCHAR(50),
  table_ind CHAR(1) DEFAULT 'N',
  percentage_ind CHAR(1) DEFAULT 'N',
  numeric_ind CHAR(1) DEFAULT 'N'
);

-- Create procedure of the annotation map of GradingSchema (InsertProcedureQuery): the parameters
-- follow the mappings of its DbObjectMap (the key once, where its first mapping stands); version
-- takes its default.
CREATE OR REPLACE FUNCTION gradebook_translator_cr(p_crsmain_pk1 BIGINT, p_batch_uid VARCHAR, p_description VARCHAR, p_user_defined VARCHAR, OUT p_pk1 BIGINT, p_title VARCHAR, p_scale_type VARCHAR, p_table_ind VARCHAR, p_percentage_ind VARCHAR, p_numeric_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO gradebook_translator (crsmain_pk1, batch_uid, description, user_defined, title, scale_type, table_ind, percentage_ind, numeric_ind)
  VALUES (p_crsmain_pk1, p_batch_uid, p_description, p_user_defined, p_title, p_scale_type, p_table_ind, p_percentage_ind, p_numeric_ind)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
