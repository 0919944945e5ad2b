-- A course's own settings for a tool (blackboard.data.navigation.CourseNavigationApplication, mapped by
-- CourseNavigationApplicationDbMap; also joined by ContentHandlerDbLoaderImpl). Written with plain
-- INSERT/UPDATE by CourseNavigationApplicationDbPersisterImpl. Needs course_main.
CREATE SEQUENCE IF NOT EXISTS course_application_seq;
CREATE TABLE course_application (
  pk1                 INTEGER PRIMARY KEY DEFAULT nextval('course_application_seq'),
  crsmain_pk1         INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  application         VARCHAR(255) NOT NULL,
  enable_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  allow_guest_ind     CHAR(1) NOT NULL DEFAULT 'N',
  allow_observer_ind  CHAR(1) NOT NULL DEFAULT 'N',
  visible_ind         CHAR(1) NOT NULL DEFAULT 'Y',
  UNIQUE (crsmain_pk1, application)
);
