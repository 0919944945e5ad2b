-- Conversations of course messages in the relational store, mapped by
-- blackboard.data.message.domain.ConversationMetadata (ConversationMetadataDAO).
CREATE SEQUENCE IF NOT EXISTS course_msg_conversation_seq;
CREATE TABLE IF NOT EXISTS course_msg_conversation (
  pk1            BIGINT PRIMARY KEY DEFAULT nextval('course_msg_conversation_seq'),
  crsmain_pk1    BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  broadcast_ind  CHAR(1) NOT NULL DEFAULT 'N',
  reply_ind      CHAR(1) NOT NULL DEFAULT 'Y'
);
-- Create procedure of course_msg_conversation, called by InsertProcedureQuery: the insert columns
-- in map order, the key as output.
CREATE OR REPLACE FUNCTION course_msg_conversation_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT,
                                                      p_broadcast_ind VARCHAR, p_reply_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO course_msg_conversation (crsmain_pk1, broadcast_ind, reply_ind)
  VALUES (p_crsmain_pk1, COALESCE(p_broadcast_ind, 'N'), COALESCE(p_reply_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
