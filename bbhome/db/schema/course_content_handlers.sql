-- The content handler settings of courses (blackboard.data.navigation.CourseContentHandler, mapped by
-- CourseContentHandlerDbMap): whether a content handler may be used in a course. Read by
-- CourseContentHandlersDbLoaderImpl, written with plain INSERT/UPDATE by
-- CourseContentHandlersDbPersisterImpl, which also gives a course a row for each handler it has none
-- for. Needs course_main and content_handlers.
CREATE SEQUENCE IF NOT EXISTS course_content_handlers_seq;
CREATE TABLE course_content_handlers (
  pk1                   INTEGER PRIMARY KEY DEFAULT nextval('course_content_handlers_seq'),
  crsmain_pk1           INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  content_handlers_pk1  INTEGER NOT NULL REFERENCES content_handlers (pk1) ON DELETE CASCADE,
  available_ind         CHAR(1) NOT NULL DEFAULT 'Y',
  UNIQUE (crsmain_pk1, content_handlers_pk1)
);
