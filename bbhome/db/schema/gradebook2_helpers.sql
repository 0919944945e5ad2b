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
