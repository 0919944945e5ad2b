-- Grade center tables introduced by the gradebook2 helper types (DAOs and data classes of
-- blackboard.platform.gradebook2, blackboard.data.gradebook.impl and blackboard.persist.gradebook).
-- They refer to the main gradebook tables (gradebook_main, gradebook_grade, attempt, group_attempt,
-- gradebook_translator, gradebook_type, delegated_grader, ...) by key only, without foreign key
-- constraints, so this file can be loaded before or after the main gradebook schema.

-- Version numbers of gradebook rows; BookVersionDAO reads its last value as the book version.
CREATE SEQUENCE IF NOT EXISTS gradebook_version_seq;

-- AttemptFile (files of user attempts), AttemptFileDbLoaderImpl / AttemptFileDbPersisterImpl.
CREATE TABLE IF NOT EXISTS attempt_files (
  pk1          SERIAL PRIMARY KEY,
  attempt_pk1  INTEGER NOT NULL,
  file_type    CHAR(1) NOT NULL DEFAULT 'S',
  name         VARCHAR(1000),
  link_name    VARCHAR(1000),
  file_size    BIGINT NOT NULL DEFAULT 0,
  bb_uuid      VARCHAR(256)
);

-- GroupAttemptFile (files of group attempts), GroupAttemptFileDAO.
CREATE TABLE IF NOT EXISTS group_attempt_files (
  pk1                SERIAL PRIMARY KEY,
  group_attempt_pk1  INTEGER NOT NULL,
  file_type          CHAR(1) NOT NULL DEFAULT 'S',
  name               VARCHAR(1000),
  link_name          VARCHAR(1000),
  file_size          BIGINT NOT NULL DEFAULT 0,
  bb_uuid            VARCHAR(256)
);

-- AttemptReceipt, AttemptReceiptUser, AttemptReceiptFile; AttemptReceiptDAO.
CREATE TABLE IF NOT EXISTS attempt_receipt (
  pk1                 SERIAL PRIMARY KEY,
  receipt_id          VARCHAR(64) NOT NULL UNIQUE,
  attempt_pk1         INTEGER,
  group_attempt_pk1   INTEGER,
  gradebook_main_pk1  INTEGER NOT NULL,
  crsmain_pk1         INTEGER NOT NULL,
  item_title          VARCHAR(1000),
  submission_date     TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS attempt_receipt_user (
  pk1                  SERIAL PRIMARY KEY,
  attempt_receipt_pk1  INTEGER NOT NULL REFERENCES attempt_receipt (pk1) ON DELETE CASCADE,
  users_pk1            INTEGER NOT NULL,
  user_name            VARCHAR(100),
  given_name           VARCHAR(100),
  family_name          VARCHAR(100),
  submitter_ind        CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS attempt_receipt_file (
  pk1                  SERIAL PRIMARY KEY,
  attempt_receipt_pk1  INTEGER NOT NULL REFERENCES attempt_receipt (pk1) ON DELETE CASCADE,
  file_name            VARCHAR(1000),
  link_name            VARCHAR(1000),
  file_size            BIGINT NOT NULL DEFAULT 0
);

-- DelegatedGraderUser / DelegatedGraderGroup; DelegatedGraderUserDAO, DelegatedGraderGroupDAO.
CREATE TABLE IF NOT EXISTS delegated_grader_user (
  pk1                   SERIAL PRIMARY KEY,
  delegated_grader_pk1  INTEGER NOT NULL,
  course_users_pk1      INTEGER NOT NULL,
  fixed_user_ind        CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS delegated_grader_group (
  pk1                   SERIAL PRIMARY KEY,
  delegated_grader_pk1  INTEGER NOT NULL,
  groups_pk1            INTEGER NOT NULL
);

-- CachedItemStat; CachedItemStatDAO.
CREATE TABLE IF NOT EXISTS gradebook_item_stat (
  pk1                 SERIAL PRIMARY KEY,
  crsmain_pk1         INTEGER NOT NULL,
  gradebook_main_pk1  INTEGER NOT NULL,
  date_created        TIMESTAMP,
  mean                NUMERIC(30, 15),
  median              NUMERIC(30, 15)
);

-- GradebookStudentInfoLayout; GradebookStudentInfoLayoutDAO.
CREATE TABLE IF NOT EXISTS gradebook_student_info_layout (
  pk1             SERIAL PRIMARY KEY,
  crsmain_pk1     INTEGER NOT NULL,
  attribute_name  VARCHAR(255) NOT NULL,
  position        INTEGER NOT NULL DEFAULT 0,
  visible_ind     CHAR(1) NOT NULL DEFAULT 'Y'
);

-- GradebookCustomView and its aliases; GradebookCustomViewDAO.
CREATE TABLE IF NOT EXISTS gradebook_custom_view (
  pk1           SERIAL PRIMARY KEY,
  crsmain_pk1   INTEGER NOT NULL,
  title         VARCHAR(255),
  description   VARCHAR(1000),
  json_text     TEXT,
  favorite_ind  CHAR(1) NOT NULL DEFAULT 'N',
  version       BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS gb_custom_view_alias (
  pk1                    SERIAL PRIMARY KEY,
  gb_custom_view_pk1     INTEGER NOT NULL REFERENCES gradebook_custom_view (pk1) ON DELETE CASCADE,
  alias                  VARCHAR(255) NOT NULL,
  groups_pk1             INTEGER,
  gradebook_main_pk1     INTEGER,
  gradebook_type_pk1     INTEGER,
  gb_grading_period_pk1  INTEGER
);

-- CumulativeGradingFormula.FormulaAlias; CumulativeGradingFormulaDAO.
CREATE TABLE IF NOT EXISTS gradebook_formula_alias (
  pk1                           SERIAL PRIMARY KEY,
  gradebook_formula_pk1         INTEGER NOT NULL,
  alias                         VARCHAR(255) NOT NULL,
  gradebook_main_pk1            INTEGER,
  gradebook_type_pk1            INTEGER,
  gradebook_grading_period_pk1  INTEGER
);

-- PerformanceCode; PerformanceCodeDAO.
CREATE TABLE IF NOT EXISTS gradebook_perf_code (
  pk1          SERIAL PRIMARY KEY,
  crsmain_pk1  INTEGER NOT NULL,
  code         VARCHAR(50) NOT NULL,
  description  VARCHAR(1000),
  color        VARCHAR(20)
);

-- GroupAttemptActivity (editing queue) and GroupAttemptLog (access records).
CREATE TABLE IF NOT EXISTS group_attempt_activity (
  pk1                 SERIAL PRIMARY KEY,
  group_attempt_pk1   INTEGER NOT NULL,
  users_pk1           INTEGER NOT NULL,
  last_accessed_date  TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS group_attempt_log (
  pk1                 SERIAL PRIMARY KEY,
  group_attempt_pk1   INTEGER NOT NULL,
  users_pk1           INTEGER NOT NULL,
  last_accessed_date  TIMESTAMP NOT NULL DEFAULT now()
);

-- Students hidden from the grade center grid; CourseUserInformationDAO.
CREATE TABLE IF NOT EXISTS gradebook_hidden_student (
  course_users_pk1  INTEGER PRIMARY KEY
);

-- LimitedGraderStudent; LimitedGraderStudentDAO.
CREATE TABLE IF NOT EXISTS limited_grader_student (
  pk1                       SERIAL PRIMARY KEY,
  grader_course_users_pk1   INTEGER NOT NULL,
  student_course_users_pk1  INTEGER NOT NULL
);

-- DefaultGradingSchema and DefaultGradingSchemaSymbol (the system's default letter schema).
CREATE TABLE IF NOT EXISTS gradebook_default_translator (
  pk1             SERIAL PRIMARY KEY,
  title           VARCHAR(255),
  scale_type      CHAR(1) NOT NULL DEFAULT 'T',
  table_ind       CHAR(1) NOT NULL DEFAULT 'Y',
  percentage_ind  CHAR(1) NOT NULL DEFAULT 'N',
  numeric_ind     CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS gradebook_default_symbol (
  pk1                               SERIAL PRIMARY KEY,
  gradebook_default_translator_pk1  INTEGER NOT NULL REFERENCES gradebook_default_translator (pk1) ON DELETE CASCADE,
  symbol                            VARCHAR(50),
  lower_bound                       NUMERIC(30, 15),
  upper_bound                       NUMERIC(30, 15),
  absolute_translation              NUMERIC(30, 15)
);

-- GridColorScheme; GridColorSchemeManagerImpl.
CREATE TABLE IF NOT EXISTS gradebook_grid_color_scheme (
  pk1          SERIAL PRIMARY KEY,
  crsmain_pk1  INTEGER NOT NULL UNIQUE,
  enabled_ind  CHAR(1) NOT NULL DEFAULT 'N',
  rules        TEXT,
  version      BIGINT NOT NULL DEFAULT 0
);

-- Activities and activity count columns; InteractiveActivityManagerImpl.
CREATE TABLE IF NOT EXISTS gradebook_activity (
  pk1                  SERIAL PRIMARY KEY,
  users_pk1            INTEGER,
  crsmain_pk1          INTEGER,
  groups_pk1           INTEGER,
  course_contents_pk1  INTEGER,
  activity_type        VARCHAR(255) NOT NULL,
  activity_name        VARCHAR(255) NOT NULL,
  date_added           TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS gradebook_activity_count_def (
  pk1                 SERIAL PRIMARY KEY,
  crsmain_pk1         INTEGER NOT NULL,
  gradebook_main_pk1  INTEGER,
  activity_type       VARCHAR(255) NOT NULL,
  activity_name       VARCHAR(255) NOT NULL
);

-- Create procedure of the annotation map of GroupAttemptActivity (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_attempt_activity_cr(p_group_attempt_pk1 BIGINT, p_users_pk1 BIGINT, p_last_accessed_date TIMESTAMP, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_attempt_activity (group_attempt_pk1, users_pk1, last_accessed_date)
  VALUES (p_group_attempt_pk1, p_users_pk1, COALESCE(p_last_accessed_date, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of PerformanceCode (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_perf_code_cr(p_crsmain_pk1 BIGINT, p_code VARCHAR, p_description VARCHAR, p_color VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_perf_code (crsmain_pk1, code, description, color)
  VALUES (p_crsmain_pk1, p_code, p_description, p_color)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of DelegatedGraderUser (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION delegated_grader_user_cr(p_delegated_grader_pk1 BIGINT, p_course_users_pk1 BIGINT, p_fixed_user_ind VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO delegated_grader_user (delegated_grader_pk1, course_users_pk1, fixed_user_ind)
  VALUES (p_delegated_grader_pk1, p_course_users_pk1, COALESCE(p_fixed_user_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedures of the DAOs of the tables above (InsertProcedureQuery through SimpleDAO);
-- gradebook_formula_alias rows have no key of their own and are written without one.

-- Create procedure of the annotation map of AttemptFile (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_files_cr(p_attempt_pk1 BIGINT, p_file_type VARCHAR, p_name VARCHAR, p_link_name VARCHAR, p_file_size BIGINT, p_bb_uuid VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt_files (attempt_pk1, file_type, name, link_name, file_size, bb_uuid)
  VALUES (p_attempt_pk1, COALESCE(p_file_type, 'S'), p_name, p_link_name, COALESCE(p_file_size, 0), p_bb_uuid)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of GroupAttemptFile (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_attempt_files_cr(p_group_attempt_pk1 BIGINT, p_file_type VARCHAR, p_name VARCHAR, p_link_name VARCHAR, p_file_size BIGINT, p_bb_uuid VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_attempt_files (group_attempt_pk1, file_type, name, link_name, file_size, bb_uuid)
  VALUES (p_group_attempt_pk1, COALESCE(p_file_type, 'S'), p_name, p_link_name, COALESCE(p_file_size, 0), p_bb_uuid)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of AttemptReceipt (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_receipt_cr(p_receipt_id VARCHAR, p_attempt_pk1 BIGINT, p_group_attempt_pk1 BIGINT, p_gradebook_main_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_item_title VARCHAR, p_submission_date TIMESTAMP, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt_receipt (receipt_id, attempt_pk1, group_attempt_pk1, gradebook_main_pk1, crsmain_pk1, item_title, submission_date)
  VALUES (p_receipt_id, p_attempt_pk1, p_group_attempt_pk1, p_gradebook_main_pk1, p_crsmain_pk1, p_item_title, p_submission_date)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of AttemptReceiptUser (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_receipt_user_cr(p_attempt_receipt_pk1 BIGINT, p_users_pk1 BIGINT, p_user_name VARCHAR, p_given_name VARCHAR, p_family_name VARCHAR, p_submitter_ind VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt_receipt_user (attempt_receipt_pk1, users_pk1, user_name, given_name, family_name, submitter_ind)
  VALUES (p_attempt_receipt_pk1, p_users_pk1, p_user_name, p_given_name, p_family_name, COALESCE(p_submitter_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of AttemptReceiptFile (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION attempt_receipt_file_cr(p_attempt_receipt_pk1 BIGINT, p_file_name VARCHAR, p_link_name VARCHAR, p_file_size BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO attempt_receipt_file (attempt_receipt_pk1, file_name, link_name, file_size)
  VALUES (p_attempt_receipt_pk1, p_file_name, p_link_name, COALESCE(p_file_size, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of CachedItemStat (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_item_stat_cr(p_crsmain_pk1 BIGINT, p_gradebook_main_pk1 BIGINT, p_date_created TIMESTAMP, p_mean NUMERIC, p_median NUMERIC, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_item_stat (crsmain_pk1, gradebook_main_pk1, date_created, mean, median)
  VALUES (p_crsmain_pk1, p_gradebook_main_pk1, p_date_created, p_mean, p_median)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of GradebookStudentInfoLayout (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_student_info_layout_cr(p_crsmain_pk1 BIGINT, p_attribute_name VARCHAR, p_position INTEGER, p_visible_ind VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_student_info_layout (crsmain_pk1, attribute_name, position, visible_ind)
  VALUES (p_crsmain_pk1, p_attribute_name, COALESCE(p_position, 0), COALESCE(p_visible_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of GradebookCustomView (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_custom_view_cr(p_crsmain_pk1 BIGINT, p_title VARCHAR, p_description VARCHAR, p_json_text VARCHAR, p_favorite_ind VARCHAR, p_version BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_custom_view (crsmain_pk1, title, description, json_text, favorite_ind, version)
  VALUES (p_crsmain_pk1, p_title, p_description, p_json_text, COALESCE(p_favorite_ind, 'N'), COALESCE(p_version, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of LimitedGraderStudent (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION limited_grader_student_cr(p_grader_course_users_pk1 BIGINT, p_student_course_users_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO limited_grader_student (grader_course_users_pk1, student_course_users_pk1)
  VALUES (p_grader_course_users_pk1, p_student_course_users_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of GridColorScheme (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_grid_color_scheme_cr(p_crsmain_pk1 BIGINT, p_enabled_ind VARCHAR, p_rules VARCHAR, p_version BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_grid_color_scheme (crsmain_pk1, enabled_ind, rules, version)
  VALUES (p_crsmain_pk1, COALESCE(p_enabled_ind, 'N'), p_rules, COALESCE(p_version, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of ActivityCountColumnDef (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_activity_count_def_cr(p_crsmain_pk1 BIGINT, p_gradebook_main_pk1 BIGINT, p_activity_type VARCHAR, p_activity_name VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_activity_count_def (crsmain_pk1, gradebook_main_pk1, activity_type, activity_name)
  VALUES (p_crsmain_pk1, p_gradebook_main_pk1, p_activity_type, p_activity_name)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of DelegatedGraderGroup (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION delegated_grader_group_cr(p_delegated_grader_pk1 BIGINT, p_groups_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO delegated_grader_group (delegated_grader_pk1, groups_pk1)
  VALUES (p_delegated_grader_pk1, p_groups_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the annotation map of GroupAttemptLog (InsertProcedureQuery): the
-- parameters follow the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION group_attempt_log_cr(p_group_attempt_pk1 BIGINT, p_users_pk1 BIGINT, p_last_accessed_date TIMESTAMP, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO group_attempt_log (group_attempt_pk1, users_pk1, last_accessed_date)
  VALUES (p_group_attempt_pk1, p_users_pk1, COALESCE(p_last_accessed_date, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
