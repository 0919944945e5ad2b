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
