-- Course messages in the relational store, one row per sent message, mapped by
-- blackboard.data.message.domain.CourseMessage (CourseMessageDAO). receivers holds the JSON
-- {"to":[user ids], "cc":[...], "bcc":[...]}; type is N (normal) or S (system).
CREATE SEQUENCE IF NOT EXISTS course_msg_seq;
CREATE TABLE IF NOT EXISTS course_msg (
  pk1               BIGINT PRIMARY KEY DEFAULT nextval('course_msg_seq'),
  body              TEXT,
  subject           VARCHAR(1000),
  sender_users_pk1  INTEGER REFERENCES users (pk1) ON DELETE SET NULL,
  receivers         TEXT,
  conversation_pk1  BIGINT REFERENCES course_msg_conversation (pk1) ON DELETE SET NULL,
  sent_date         TIMESTAMP NOT NULL DEFAULT now(),
  type              CHAR(1) NOT NULL DEFAULT 'N',
  crsmain_pk1       BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS course_msg_conv_idx ON course_msg (conversation_pk1);
CREATE INDEX IF NOT EXISTS course_msg_crs_idx ON course_msg (crsmain_pk1);
-- Create procedure of course_msg, called by InsertProcedureQuery: the insert columns in map order,
-- the key as output.
CREATE OR REPLACE FUNCTION course_msg_cr(OUT p_pk1 BIGINT, p_body TEXT, p_subject VARCHAR,
                                         p_sender_users_pk1 BIGINT, p_receivers TEXT,
                                         p_conversation_pk1 BIGINT, p_sent_date TIMESTAMP,
                                         p_type VARCHAR, p_crsmain_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO course_msg (body, subject, sender_users_pk1, receivers, conversation_pk1, sent_date, type, crsmain_pk1)
  VALUES (p_body, p_subject, p_sender_users_pk1, p_receivers, p_conversation_pk1, COALESCE(p_sent_date, now()),
          COALESCE(p_type, 'N'), p_crsmain_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
