-- Users, mapped by blackboard.persist.user.impl.UserDbMap (UserDbMapLite reads a subset) and loaded by
-- UserDbLoaderImpl, written by UserDbPersisterImpl. Needs institution_roles (institution_roles.sql).
CREATE TABLE users (
  pk1                    SERIAL PRIMARY KEY,
  dtcreated              TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified             TIMESTAMP NOT NULL DEFAULT now(),
  user_id                VARCHAR(100) NOT NULL UNIQUE,
  passwd                 VARCHAR(256),
  batch_uid              VARCHAR(256) UNIQUE,
  uuid                   VARCHAR(32),
  data_src_pk1           INTEGER,
  institution_roles_pk1  INTEGER REFERENCES institution_roles (pk1),
  system_role            VARCHAR(50),
  title                  VARCHAR(100),
  firstname              VARCHAR(100),
  middlename             VARCHAR(100),
  lastname               VARCHAR(100),
  othername              VARCHAR(100),
  suffix                 VARCHAR(100),
  email                  VARCHAR(100),
  student_id             VARCHAR(100),
  birthdate              TIMESTAMP,
  company                VARCHAR(100),
  job_title              VARCHAR(100),
  department             VARCHAR(100),
  street_1               VARCHAR(100),
  street_2               VARCHAR(100),
  city                   VARCHAR(50),
  state                  VARCHAR(50),
  zip_code               VARCHAR(50),
  country                VARCHAR(50),
  b_phone_1              VARCHAR(50),
  b_phone_2              VARCHAR(50),
  b_fax                  VARCHAR(50),
  h_phone_1              VARCHAR(50),
  h_phone_2              VARCHAR(50),
  m_phone                VARCHAR(50),
  webpage                VARCHAR(100),
  locale                 VARCHAR(20),
  cdromdrive_pc          VARCHAR(1),
  cdromdrive_mac         VARCHAR(50),
  cloud_avatar_url       VARCHAR(1024),
  cloud_id               VARCHAR(256),
  available_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  public_ind             CHAR(1) NOT NULL DEFAULT 'N',
  show_email_ind         CHAR(1) NOT NULL DEFAULT 'N',
  show_address_ind       CHAR(1) NOT NULL DEFAULT 'N',
  show_work_ind          CHAR(1) NOT NULL DEFAULT 'N',
  show_add_contact_ind   CHAR(1) NOT NULL DEFAULT 'N',
  receive_email_ind      CHAR(1) NOT NULL DEFAULT 'Y',
  row_status             INTEGER NOT NULL DEFAULT 0,
  last_login_date        TIMESTAMP
);

-- The administrator, whom ApplicationLauncher loads by user name to set the running context.
-- system_role holds the system_roles identifier of User.SystemRole (Z = system administrator).
INSERT INTO users (user_id, batch_uid, system_role, institution_roles_pk1, firstname, lastname, email)
SELECT 'administrator', 'administrator', 'Z', pk1, 'System', 'Administrator', 'administrator@localhost'
FROM institution_roles WHERE role_id = 'STUDENT';
