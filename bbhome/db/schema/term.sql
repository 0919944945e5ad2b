-- Terms (blackboard.platform.term.Term, mapped by its annotations; TermDAO, TermManagerImpl) and the
-- course of each term (course_term, blackboard.platform.term.CourseTerm, CourseTermDAO; a course is
-- in at most one term). Primary keys come from <table>_seq as InsertQuery takes them. The named
-- query core/term/term.load_terms_with_course_counts reads both. term_ak1 keeps names unique, as
-- TermManagerImpl.saveTerm reports a clash on it. duration holds C, R or D (Term.TermDuration).
CREATE SEQUENCE IF NOT EXISTS term_seq;
CREATE TABLE term (
  pk1                      INTEGER PRIMARY KEY DEFAULT nextval('term_seq'),
  name                     VARCHAR(333) NOT NULL,
  description              TEXT,
  description_format_type  CHAR(1),
  sourcedid_source         VARCHAR(256),
  sourcedid_id             VARCHAR(256),
  data_src_pk1             INTEGER,
  duration                 CHAR(1) NOT NULL DEFAULT 'C',
  start_date               TIMESTAMP,
  end_date                 TIMESTAMP,
  days_of_use              INTEGER,
  row_status               INTEGER NOT NULL DEFAULT 0,
  available_ind            CHAR(1) NOT NULL DEFAULT 'Y',
  dtmodified               TIMESTAMP NOT NULL DEFAULT now(),
  CONSTRAINT term_ak1 UNIQUE (name)
);

CREATE SEQUENCE IF NOT EXISTS course_term_seq;
CREATE TABLE course_term (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('course_term_seq'),
  term_pk1     INTEGER NOT NULL REFERENCES term (pk1) ON DELETE CASCADE,
  crsmain_pk1  INTEGER NOT NULL UNIQUE
);

-- Create procedure of term, called by InsertProcedureQuery ("{call term_cr(...)}") when TermDAO
-- persists a new Term: the key as output, then the insert columns in map order.
CREATE OR REPLACE FUNCTION term_cr(OUT p_pk1 BIGINT, p_name VARCHAR, p_description VARCHAR,
                                   p_description_format_type VARCHAR, p_sourcedid_source VARCHAR,
                                   p_sourcedid_id VARCHAR, p_data_src_pk1 BIGINT, p_duration VARCHAR,
                                   p_start_date TIMESTAMP, p_end_date TIMESTAMP, p_days_of_use INTEGER,
                                   p_row_status INTEGER, p_available_ind VARCHAR, p_dtmodified TIMESTAMP)
AS $$
BEGIN
  INSERT INTO term (name, description, description_format_type, sourcedid_source, sourcedid_id,
                    data_src_pk1, duration, start_date, end_date, days_of_use, row_status,
                    available_ind, dtmodified)
  VALUES (p_name, p_description, p_description_format_type, p_sourcedid_source, p_sourcedid_id,
          p_data_src_pk1, COALESCE(p_duration, 'C'), p_start_date, p_end_date, p_days_of_use,
          COALESCE(p_row_status, 0), COALESCE(p_available_ind, 'Y'), COALESCE(p_dtmodified, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of course_term (CourseTermDAO): the key as output, then term and course.
CREATE OR REPLACE FUNCTION course_term_cr(OUT p_pk1 BIGINT, p_term_pk1 BIGINT, p_crsmain_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO course_term (term_pk1, crsmain_pk1) VALUES (p_term_pk1, p_crsmain_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
