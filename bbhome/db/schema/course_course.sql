-- Cross-listing: a child course merged into a parent course (blackboard.persist.course.impl.CourseCourseDbMap,
-- CourseCourseDbLoaderImpl). A child has at most one parent.
CREATE SEQUENCE IF NOT EXISTS course_course_seq;
CREATE TABLE course_course (
  pk1                 BIGINT PRIMARY KEY DEFAULT nextval('course_course_seq'),
  crsmain_parent_pk1  BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  crsmain_pk1         BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  data_src_pk1        BIGINT,
  dtmodified          TIMESTAMP NOT NULL DEFAULT now(),
  CONSTRAINT course_course_ak1 UNIQUE (crsmain_pk1)
);
