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
