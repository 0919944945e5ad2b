-- Files attached to discussion posts, mapped by
-- blackboard.persist.discussionboard.impl.MessageAttachmentDbMap.
CREATE SEQUENCE IF NOT EXISTS msg_attach_seq;
CREATE TABLE msg_attach (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('msg_attach_seq'),
  dtcreated    TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified   TIMESTAMP NOT NULL DEFAULT now(),
  msgmain_pk1  INTEGER NOT NULL REFERENCES msg_main (pk1) ON DELETE CASCADE,
  file_name    VARCHAR(1000)
);
