-- Formulas of calculated columns (CumulativeGradingFormula, CumulativeGradingFormulaDAO); their
-- aliases are in gradebook_formula_alias.
CREATE SEQUENCE IF NOT EXISTS gradebook_formula_seq;
CREATE TABLE IF NOT EXISTS gradebook_formula (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_formula_seq'),
  jsonformula TEXT,
  gradebook_main_pk1 BIGINT,
  version BIGINT DEFAULT 1
);
