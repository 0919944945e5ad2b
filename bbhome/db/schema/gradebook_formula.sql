-- Formulas of calculated columns (CumulativeGradingFormula, CumulativeGradingFormulaDAO); their
-- aliases are in gradebook_formula_alias.
CREATE SEQUENCE IF NOT EXISTS gradebook_formula_seq;
CREATE TABLE IF NOT EXISTS gradebook_formula (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_formula_seq'),
  jsonformula TEXT,
  gradebook_main_pk1 BIGINT,
  version BIGINT DEFAULT 1
);

-- Create procedure of CumulativeGradingFormulaDAO (the annotation map of CumulativeGradingFormula)
-- (InsertProcedureQuery): the parameters follow the mappings of its DbObjectMap, the new key comes
-- back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_formula_cr(p_jsonformula VARCHAR, p_gradebook_main_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_formula (jsonformula, gradebook_main_pk1) VALUES (p_jsonformula, p_gradebook_main_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
