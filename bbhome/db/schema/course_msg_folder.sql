-- Folders of the relational course message boxes, mapped by
-- blackboard.data.message.domain.CourseMessageFolder (CourseMessageFolderDAO). The inbox and sent
-- folders are two shared rows with a system label and no user (InboxAndSentFolderLookup); personal
-- folders belong to one user in one course.
CREATE SEQUENCE IF NOT EXISTS course_msg_folder_seq;
CREATE TABLE IF NOT EXISTS course_msg_folder (
  pk1           BIGINT PRIMARY KEY DEFAULT nextval('course_msg_folder_seq'),
  label         VARCHAR(255),
  system_label  VARCHAR(64) UNIQUE,
  users_pk1     INTEGER REFERENCES users (pk1) ON DELETE CASCADE,
  crsmain_pk1   BIGINT REFERENCES course_main (pk1) ON DELETE CASCADE
);
INSERT INTO course_msg_folder (label, system_label)
  SELECT 'Inbox', 'message.inbox' WHERE NOT EXISTS (SELECT 1 FROM course_msg_folder WHERE system_label = 'message.inbox');
INSERT INTO course_msg_folder (label, system_label)
  SELECT 'Sent', 'message.sent' WHERE NOT EXISTS (SELECT 1 FROM course_msg_folder WHERE system_label = 'message.sent');
-- Create procedure of course_msg_folder, called by InsertProcedureQuery: the insert columns in map
-- order, the key as output.
CREATE OR REPLACE FUNCTION course_msg_folder_cr(OUT p_pk1 BIGINT, p_label VARCHAR, p_system_label VARCHAR,
                                                p_users_pk1 BIGINT, p_crsmain_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO course_msg_folder (label, system_label, users_pk1, crsmain_pk1)
  VALUES (p_label, p_system_label, p_users_pk1, p_crsmain_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
