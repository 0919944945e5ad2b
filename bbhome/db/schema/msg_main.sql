-- Discussion posts, mapped by blackboard.persist.discussionboard.impl.MessageDbMap (written by
-- MessageDbPersisterImpl). msgmain_pk1 is the parent post, thread_pk1 the thread start.
CREATE SEQUENCE IF NOT EXISTS msg_main_seq;
CREATE TABLE msg_main (
  pk1                    INTEGER PRIMARY KEY DEFAULT nextval('msg_main_seq'),
  dtcreated              TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified             TIMESTAMP NOT NULL DEFAULT now(),
  posted_date            TIMESTAMP,
  last_edit_date         TIMESTAMP,
  users_pk1              INTEGER,
  forummain_pk1          INTEGER NOT NULL REFERENCES forum_main (pk1) ON DELETE CASCADE,
  msgmain_pk1            INTEGER REFERENCES msg_main (pk1) ON DELETE CASCADE,
  thread_pk1             INTEGER,
  cartrg_flag            CHAR(1) NOT NULL DEFAULT 'N',
  post_as_annon_ind      CHAR(1) NOT NULL DEFAULT 'N',
  thread_locked          CHAR(1) NOT NULL DEFAULT 'N',
  hit_count              INTEGER NOT NULL DEFAULT 0,
  posted_name            VARCHAR(333),
  subject                VARCHAR(333),
  body_length            INTEGER NOT NULL DEFAULT 0,
  msg_text               TEXT,
  text_format_type       CHAR(1),
  linkrefid              VARCHAR(255),
  post_first_ind         CHAR(1) NOT NULL DEFAULT 'N',
  deanonymize_ind        CHAR(1) NOT NULL DEFAULT 'N',
  last_update_users_pk1  INTEGER,
  is_spam                CHAR(1) NOT NULL DEFAULT 'N',
  lifecycle              VARCHAR(32) NOT NULL DEFAULT 'PUBLISHED'
);
CREATE INDEX msg_main_forum_idx ON msg_main (forummain_pk1);
CREATE INDEX msg_main_parent_idx ON msg_main (msgmain_pk1);
