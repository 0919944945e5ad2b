-- Sample objects of the full-text search (blackboard.platform.fulltextsearch.sample.FTSampleObject),
-- documents of type SampleObject; test_run_key marks the objects of one run ('U' for unit tests).
-- The text index covers the name and the description.
CREATE SEQUENCE IF NOT EXISTS ft_sample_object_seq;
CREATE TABLE ft_sample_object (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('ft_sample_object_seq'),
  name          VARCHAR(255),
  description   VARCHAR(4000),
  object_size   INTEGER NOT NULL DEFAULT 0,
  created_date  TIMESTAMP NOT NULL DEFAULT now(),
  test_run_key  VARCHAR(64)
);
CREATE INDEX ft_sample_object_text_ix ON ft_sample_object
  USING gin (to_tsvector('simple', coalesce(name, '') || ' ' || coalesce(description, '')));

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new sample object.
CREATE OR REPLACE FUNCTION ft_sample_object_cr(p_name VARCHAR, p_description VARCHAR, p_object_size INTEGER,
                                               p_created_date TIMESTAMP, p_test_run_key VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO ft_sample_object (name, description, object_size, created_date, test_run_key)
  VALUES (p_name, p_description, COALESCE(p_object_size, 0), COALESCE(p_created_date, now()), p_test_run_key)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
