-- Measured disk usage of each course in bytes (blackboard.data.course.size.CourseSize, saved by
-- CourseSizeManager from DiskUsageTask and FullDiskUsageTask; read by CourseQuota).
CREATE SEQUENCE IF NOT EXISTS course_size_seq;
CREATE TABLE course_size (
  pk1                   INTEGER PRIMARY KEY DEFAULT nextval('course_size_seq'),
  crsmain_pk1           INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  size_legacy_files     BIGINT,
  size_course_files     BIGINT,
  size_protected_files  BIGINT,
  UNIQUE (crsmain_pk1)
);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new size record.
CREATE OR REPLACE FUNCTION course_size_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_size_legacy_files BIGINT,
                                          p_size_course_files BIGINT, p_size_protected_files BIGINT)
AS $$
BEGIN
  INSERT INTO course_size (crsmain_pk1, size_legacy_files, size_course_files, size_protected_files)
  VALUES (p_crsmain_pk1, p_size_legacy_files, p_size_course_files, p_size_protected_files)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
