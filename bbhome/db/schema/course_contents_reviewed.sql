-- Review state of content items per user (blackboard.persist.content.impl.ContentStatusDbMap): written by
-- ContentStatusDbPersisterImpl (ContentDbPersister.markReviewed / markUnreviewed) with plain INSERT and
-- DELETE statements, read by ContentStatusDbLoaderImpl. state holds ContentStatus.State (None, Unlocked,
-- Started, Completed). Needs users and course_contents.
CREATE SEQUENCE IF NOT EXISTS course_contents_reviewed_seq;
CREATE TABLE course_contents_reviewed (
  pk1                  INTEGER PRIMARY KEY DEFAULT nextval('course_contents_reviewed_seq'),
  users_pk1            INTEGER NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  course_contents_pk1  INTEGER NOT NULL REFERENCES course_contents (pk1) ON DELETE CASCADE,
  review_date          TIMESTAMP,
  state                VARCHAR(20),
  CONSTRAINT course_contents_reviewed_ak1 UNIQUE (users_pk1, course_contents_pk1)
);
