-- Forums of a discussion board, mapped by blackboard.persist.discussionboard.impl.ForumDbMap.
CREATE SEQUENCE IF NOT EXISTS forum_main_seq;
CREATE TABLE forum_main (
  pk1               INTEGER PRIMARY KEY DEFAULT nextval('forum_main_seq'),
  dtcreated         TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified        TIMESTAMP NOT NULL DEFAULT now(),
  confmain_pk1      INTEGER NOT NULL REFERENCES conference_main (pk1) ON DELETE CASCADE,
  name              VARCHAR(333),
  description       TEXT,
  text_format_type  CHAR(1),
  position          INTEGER,
  available_ind     CHAR(1) NOT NULL DEFAULT 'Y',
  start_date        TIMESTAMP,
  end_date          TIMESTAMP
);
