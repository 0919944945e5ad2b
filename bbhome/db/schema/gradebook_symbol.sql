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
