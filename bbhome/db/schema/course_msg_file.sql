-- The file attached to a relationally stored course message, mapped by
-- blackboard.data.message.domain.CourseMessageFile (CourseMessageFileDAO); the file itself is in
-- the content system under the message's directory.
CREATE SEQUENCE IF NOT EXISTS course_msg_file_seq;
CREATE TABLE IF NOT EXISTS course_msg_file (
  pk1             BIGINT PRIMARY KEY DEFAULT nextval('course_msg_file_seq'),
  course_msg_pk1  BIGINT NOT NULL REFERENCES course_msg (pk1) ON DELETE CASCADE,
  link_name       VARCHAR(1000),
  name            VARCHAR(1000),
  file_size       BIGINT NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS course_msg_file_msg_idx ON course_msg_file (course_msg_pk1);
-- Create procedure of course_msg_file, called by InsertProcedureQuery: the insert columns in map
-- order, the key as output.
CREATE OR REPLACE FUNCTION course_msg_file_cr(OUT p_pk1 BIGINT, p_course_msg_pk1 BIGINT, p_link_name VARCHAR,
                                              p_name VARCHAR, p_file_size BIGINT)
AS $$
BEGIN
  INSERT INTO course_msg_file (course_msg_pk1, link_name, name, file_size)
  VALUES (p_course_msg_pk1, p_link_name, p_name, COALESCE(p_file_size, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
