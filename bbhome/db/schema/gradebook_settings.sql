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
