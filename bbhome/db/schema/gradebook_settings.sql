-- Gradebook settings of a course (GradebookSettings, GradebookSettingsDAO, GradeBookSettingsDbLoaderImpl).
CREATE SEQUENCE IF NOT EXISTS gradebook_settings_seq;
CREATE TABLE IF NOT EXISTS gradebook_settings (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_settings_seq'),
  crsmain_pk1 BIGINT,
  fl_ind CHAR(1) DEFAULT 'N',
  lf_ind CHAR(1) DEFAULT 'N',
  sid_ind CHAR(1) DEFAULT 'N',
  uid_ind CHAR(1) DEFAULT 'N',
  weighted_by_ind VARCHAR(50),
  enable_automatic_zero CHAR(1),
  num_frozen_columns INTEGER,
  date_grade_modified TIMESTAMP,
  default_custom_view_pk1 BIGINT,
  default_grading_period_pk1 BIGINT,
  public_item_pk1 BIGINT,
  public_forced_ind CHAR(1) DEFAULT 'N',
  comments_ind CHAR(1) DEFAULT 'N',
  upgrade_version INTEGER
);

-- A course's settings row starts with the two frozen columns that a new GradebookSettings has
-- (the class reads the count into an int field, so it cannot be null).
ALTER TABLE gradebook_settings ALTER COLUMN num_frozen_columns SET DEFAULT 2;
UPDATE gradebook_settings SET num_frozen_columns = 2 WHERE num_frozen_columns IS NULL;

-- Create procedure of the annotation map of GradebookSettings (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_settings_cr(p_crsmain_pk1 BIGINT, p_fl_ind VARCHAR, p_lf_ind VARCHAR, p_sid_ind VARCHAR, p_uid_ind VARCHAR, p_weighted_by_ind VARCHAR, p_enable_automatic_zero VARCHAR, p_num_frozen_columns INTEGER, p_date_grade_modified TIMESTAMP, p_default_custom_view_pk1 BIGINT, p_default_grading_period_pk1 BIGINT, p_public_item_pk1 BIGINT, p_public_forced_ind VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_settings (crsmain_pk1, fl_ind, lf_ind, sid_ind, uid_ind, weighted_by_ind, enable_automatic_zero, num_frozen_columns, date_grade_modified, default_custom_view_pk1, default_grading_period_pk1, public_item_pk1, public_forced_ind)
  VALUES (p_crsmain_pk1, p_fl_ind, p_lf_ind, p_sid_ind, p_uid_ind, p_weighted_by_ind, p_enable_automatic_zero, p_num_frozen_columns, p_date_grade_modified, p_default_custom_view_pk1, p_default_grading_period_pk1, p_public_item_pk1, p_public_forced_ind)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
