-- Which discussion posts a user has read and how often, mapped by
-- blackboard.persist.discussionboard.impl.UserMsgStateDbMap.
CREATE SEQUENCE IF NOT EXISTS user_msg_state_seq;
CREATE TABLE user_msg_state (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('user_msg_state_seq'),
  dtcreated       TIMESTAMP NOT NULL DEFAULT now(),
  users_pk1       INTEGER NOT NULL,
  msgmain_pk1     INTEGER NOT NULL REFERENCES msg_main (pk1) ON DELETE CASCADE,
  read_state_ind  CHAR(1) NOT NULL DEFAULT 'N',
  msg_read_count  INTEGER NOT NULL DEFAULT 0,
  flag_ind        CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE INDEX user_msg_state_user_msg_idx ON user_msg_state (users_pk1, msgmain_pk1);
