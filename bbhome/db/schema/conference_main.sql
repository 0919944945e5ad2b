-- Discussion boards: one per course (group_pk1 null) and one per course group, read by
-- ConferenceDbLoader and joined by the forum and post queries (crsmain_pk1, group_pk1).
CREATE SEQUENCE IF NOT EXISTS conference_main_seq;
CREATE TABLE conference_main (
  pk1               INTEGER PRIMARY KEY DEFAULT nextval('conference_main_seq'),
  dtcreated         TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified        TIMESTAMP NOT NULL DEFAULT now(),
  crsmain_pk1       INTEGER NOT NULL,
  group_pk1         INTEGER,
  name              VARCHAR(333),
  description       TEXT,
  text_format_type  CHAR(1),
  position          INTEGER,
  available_ind     CHAR(1) NOT NULL DEFAULT 'Y'
);
