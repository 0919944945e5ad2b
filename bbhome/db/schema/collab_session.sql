-- Sessions of a course's collaboration tool (blackboard.collab.data.CollabSession, mapped by its
-- annotations; CollabSessionDbLoaderImpl loads a course's sessions for the course map). Needs
-- course_main.
CREATE SEQUENCE IF NOT EXISTS collab_session_seq;
CREATE TABLE collab_session (
  pk1            INTEGER PRIMARY KEY DEFAULT nextval('collab_session_seq'),
  crsmain_pk1    INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  name           VARCHAR(333),
  start_date     TIMESTAMP,
  end_date       TIMESTAMP,
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y'
);
