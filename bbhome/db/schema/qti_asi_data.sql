-- Assessments of courses (tests, surveys, pools) as a tree of QTI sections and items: a row with no
-- parent is an assessment, its descendants are its sections and questions. AssessmentRecycleHandler
-- clears a course's rows through rm_qti_asi_data (queries/assessment/query_qti_descendants.xml).
CREATE SEQUENCE IF NOT EXISTS qti_asi_data_seq;
CREATE TABLE qti_asi_data (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('qti_asi_data_seq'),
  crsmain_pk1  INTEGER REFERENCES course_main (pk1) ON DELETE CASCADE,
  parent_pk1   INTEGER REFERENCES qti_asi_data (pk1),
  title        VARCHAR(4000),
  dtcreated    TIMESTAMP NOT NULL DEFAULT now()
);
CREATE INDEX qti_asi_data_crs_ix ON qti_asi_data (crsmain_pk1);
CREATE INDEX qti_asi_data_parent_ix ON qti_asi_data (parent_pk1);

-- Removes one row of an assessment tree (called children first). With p_clear_gradebook = 1 the
-- grade center columns that refer to the row are detached from it as well.
CREATE OR REPLACE FUNCTION rm_qti_asi_data(p_pk1 BIGINT, p_clear_gradebook INTEGER)
RETURNS void AS $$
BEGIN
  IF p_clear_gradebook = 1 THEN
    UPDATE gradebook_main SET qti_asi_data_pk1 = NULL WHERE qti_asi_data_pk1 = p_pk1;
  END IF;
  UPDATE qti_asi_data SET parent_pk1 = NULL WHERE parent_pk1 = p_pk1;
  DELETE FROM qti_asi_data WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
