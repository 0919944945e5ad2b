-- Symbols of grading schemas (GradingSchemaSymbol; OutcomeDefinitionScaleSymbolDbMap).
CREATE SEQUENCE IF NOT EXISTS gradebook_symbol_seq;
CREATE TABLE IF NOT EXISTS gradebook_symbol (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_symbol_seq'),
  gradebook_translator_pk1 BIGINT,
  symbol VARCHAR(4000),
  lower_bound NUMERIC(30,15),
  upper_bound NUMERIC(30,15),
  absolute_translation NUMERIC(30,15)
);

-- Create procedure of the annotation map of GradingSchemaSymbol (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_symbol_cr(p_gradebook_translator_pk1 BIGINT, p_symbol VARCHAR, p_lower_bound NUMERIC, p_upper_bound NUMERIC, p_absolute_translation NUMERIC, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_symbol (gradebook_translator_pk1, symbol, lower_bound, upper_bound, absolute_translation)
  VALUES (p_gradebook_translator_pk1, p_symbol, p_lower_bound, p_upper_bound, p_absolute_translation)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
