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
