-- Tags of discussion posts, mapped by blackboard.data.discussionboard.MessageTag (MessageTagDAO).
CREATE SEQUENCE IF NOT EXISTS msg_tag_seq;
CREATE TABLE msg_tag (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('msg_tag_seq'),
  msgmain_pk1  INTEGER NOT NULL REFERENCES msg_main (pk1) ON DELETE CASCADE,
  tag_pk1      INTEGER NOT NULL REFERENCES tag (pk1),
  UNIQUE (msgmain_pk1, tag_pk1)
);
