-- Per-user state of an announcement (blackboard.data.announcement.AnnouncementStatus, saved by
-- AnnouncementStatusDAO when a user dismisses an announcement: AnnouncementManagerImpl).
CREATE TABLE announcement_status (
  pk1                SERIAL PRIMARY KEY,
  announcements_pk1  INTEGER NOT NULL,
  users_pk1          INTEGER NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  hidden_ind         CHAR(1) NOT NULL DEFAULT 'N',
  UNIQUE (announcements_pk1, users_pk1)
);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new status.
CREATE OR REPLACE FUNCTION announcement_status_cr(OUT p_pk1 BIGINT, p_announcements_pk1 BIGINT,
                                                  p_users_pk1 BIGINT, p_hidden_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO announcement_status (announcements_pk1, users_pk1, hidden_ind)
  VALUES (p_announcements_pk1, p_users_pk1, COALESCE(p_hidden_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
