-- Course messages in users' boxes: the folder of the copy and whether the user has read it, mapped
-- by blackboard.data.message.domain.CourseMessageParticipant (CourseMessageParticipantDAO).
-- RelationalCourseMessagePersistence also inserts rows directly (course_msg_pk1, users_pk1,
-- course_msg_folder_pk1, read_ind).
CREATE SEQUENCE IF NOT EXISTS course_msg_participant_seq;
CREATE TABLE IF NOT EXISTS course_msg_participant (
  pk1                    BIGINT PRIMARY KEY DEFAULT nextval('course_msg_participant_seq'),
  course_msg_pk1         BIGINT NOT NULL REFERENCES course_msg (pk1) ON DELETE CASCADE,
  users_pk1              INTEGER NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  course_msg_folder_pk1  BIGINT NOT NULL REFERENCES course_msg_folder (pk1) ON DELETE CASCADE,
  read_ind               CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE INDEX IF NOT EXISTS course_msg_participant_user_idx ON course_msg_participant (users_pk1, course_msg_folder_pk1);
CREATE INDEX IF NOT EXISTS course_msg_participant_msg_idx ON course_msg_participant (course_msg_pk1);
-- Create procedure of course_msg_participant, called by InsertProcedureQuery: the insert columns in
-- map order, the key as output.
CREATE OR REPLACE FUNCTION course_msg_participant_cr(OUT p_pk1 BIGINT, p_course_msg_pk1 BIGINT,
                                                     p_users_pk1 BIGINT, p_course_msg_folder_pk1 BIGINT,
                                                     p_read_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO course_msg_participant (course_msg_pk1, users_pk1, course_msg_folder_pk1, read_ind)
  VALUES (p_course_msg_pk1, p_users_pk1, p_course_msg_folder_pk1, COALESCE(p_read_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
