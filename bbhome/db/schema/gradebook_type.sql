-- Grade categories (GradebookType; the old API's OutcomeDefinitionCategory).
CREATE SEQUENCE IF NOT EXISTS gradebook_type_seq;
CREATE TABLE IF NOT EXISTS gradebook_type (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_type_seq'),
  crsmain_pk1 BIGINT,
  name VARCHAR(4000),
  description TEXT,
  user_defined_ind CHAR(1) DEFAULT 'N',
  scorable_ind CHAR(1) DEFAULT 'Y',
  calculated_ind CHAR(1) DEFAULT 'N',
  weight NUMERIC(30,15),
  date_added TIMESTAMP DEFAULT now(),
  date_modified TIMESTAMP DEFAULT now()
);

-- Create procedure of the annotation map of GradebookType (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_type_cr(p_crsmain_pk1 BIGINT, p_name VARCHAR, p_description VARCHAR, p_user_defined_ind VARCHAR, p_scorable_ind VARCHAR, p_calculated_ind VARCHAR, p_weight NUMERIC, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_type (crsmain_pk1, name, description, user_defined_ind, scorable_ind, calculated_ind, weight)
  VALUES (p_crsmain_pk1, p_name, p_description, p_user_defined_ind, p_scorable_ind, p_calculated_ind, p_weight)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
