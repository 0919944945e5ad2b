-- Course memberships (blackboard.persist.course.impl.CourseMembershipDbMap, CourseMembershipDAO and
-- the membership searches); one row per user and course.

CREATE SEQUENCE IF NOT EXISTS course_users_seq;
CREATE TABLE course_users (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('course_users_seq'),
  dtmodified TIMESTAMP NOT NULL DEFAULT now(),
  users_pk1 BIGINT NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  crsmain_pk1 BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  child_crsmain_pk1 BIGINT,
  data_src_pk1 BIGINT,
  role VARCHAR(50) NOT NULL DEFAULT 'S',
  image VARCHAR(1000),
  intro VARCHAR(1000),
  notes VARCHAR(1000),
  pinfo VARCHAR(1000),
  cartridge_ind CHAR(1),
  available_ind CHAR(1) NOT NULL DEFAULT 'Y',
  receive_email_ind CHAR(1),
  roster_ind CHAR(1),
  limited_grader_ind CHAR(1),
  display_order INTEGER,
  row_status INTEGER NOT NULL DEFAULT 0,
  row_status_crs_disable INTEGER NOT NULL DEFAULT 0,
  enrollment_date TIMESTAMP,
  last_access_date TIMESTAMP,
  bypass_course_avail_until TIMESTAMP,
  color_index INTEGER,
  user_has_hidden_ind CHAR(1),
  due_date_exception INTEGER,
  time_limit_exception INTEGER,
  CONSTRAINT course_users_ak1 UNIQUE (crsmain_pk1, users_pk1)
);
