-- Announcements of courses (type C) and of the whole system (type S): blackboard.data.announcement.
-- Announcement, mapped by AnnouncementDbMap; written by AnnouncementDbPersisterImpl, read by
-- AnnouncementDbLoaderImpl and the named queries queries/announcement/announcement.xml.
CREATE TABLE announcements (
  pk1                    SERIAL PRIMARY KEY,
  users_pk1              INTEGER REFERENCES users (pk1) ON DELETE SET NULL,
  crsmain_pk1            INTEGER REFERENCES course_main (pk1) ON DELETE CASCADE,
  subject                VARCHAR(333),
  start_date             TIMESTAMP,
  end_date               TIMESTAMP,
  permanent_ind          CHAR(1) NOT NULL DEFAULT 'N',
  announcement           TEXT,
  text_format_type       CHAR(1),
  order_num              INTEGER NOT NULL DEFAULT 0,
  subject_color          VARCHAR(20),
  announcement_type      CHAR(1) NOT NULL DEFAULT 'C',
  announcement_priority  CHAR(1) NOT NULL DEFAULT 'S',
  audience               VARCHAR(255),
  show_on_login          CHAR(1) NOT NULL DEFAULT 'N',
  show_on_courses        CHAR(1) NOT NULL DEFAULT 'N',
  push_notify            CHAR(1) NOT NULL DEFAULT 'N',
  last_sms_date          TIMESTAMP,
  last_t2v_date          TIMESTAMP,
  is_draft               CHAR(1) NOT NULL DEFAULT 'N',
  dtcreated              TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  dtmodified             TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX announcements_course_ie ON announcements (crsmain_pk1);

-- Every update stamps the modification date (the "since" lists compare it).
CREATE OR REPLACE FUNCTION announcements_touch() RETURNS trigger AS $$
BEGIN
  NEW.dtmodified := CURRENT_TIMESTAMP;
  RETURN NEW;
END;
$$ LANGUAGE plpgsql;
CREATE TRIGGER announcements_touch_tr BEFORE UPDATE ON announcements
  FOR EACH ROW EXECUTE FUNCTION announcements_touch();

-- Create procedure called by InsertProcedureQuery (parameters in AnnouncementDbMap order). An unset
-- position (negative) places the announcement after the others of its course.
CREATE OR REPLACE FUNCTION announcements_cr(OUT p_pk1 BIGINT, p_users_pk1 BIGINT, p_crsmain_pk1 BIGINT,
    p_subject VARCHAR, p_start_date TIMESTAMP, p_end_date TIMESTAMP, p_permanent_ind VARCHAR,
    p_announcement TEXT, p_text_format_type VARCHAR, p_order_num INTEGER, p_subject_color VARCHAR,
    p_announcement_type VARCHAR, p_announcement_priority VARCHAR, p_audience VARCHAR,
    p_show_on_login VARCHAR, p_show_on_courses VARCHAR, p_push_notify VARCHAR, p_last_sms_date TIMESTAMP,
    p_last_t2v_date TIMESTAMP, p_is_draft VARCHAR)
AS $$
BEGIN
  INSERT INTO announcements (users_pk1, crsmain_pk1, subject, start_date, end_date, permanent_ind, announcement,
                             text_format_type, order_num, subject_color, announcement_type, announcement_priority,
                             audience, show_on_login, show_on_courses, push_notify, last_sms_date, last_t2v_date,
                             is_draft)
  VALUES (p_users_pk1, p_crsmain_pk1, p_subject, p_start_date, p_end_date, COALESCE(p_permanent_ind, 'N'),
          p_announcement, p_text_format_type,
          CASE WHEN p_order_num IS NULL OR p_order_num < 0
               THEN (SELECT COALESCE(MAX(order_num) + 1, 1) FROM announcements
                     WHERE crsmain_pk1 IS NOT DISTINCT FROM p_crsmain_pk1)
               ELSE p_order_num END,
          p_subject_color, COALESCE(p_announcement_type, 'C'), COALESCE(p_announcement_priority, 'S'), p_audience,
          COALESCE(p_show_on_login, 'N'), COALESCE(p_show_on_courses, 'N'), COALESCE(p_push_notify, 'N'),
          p_last_sms_date, p_last_t2v_date, COALESCE(p_is_draft, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery; the announcement's status rows go with it.
CREATE OR REPLACE FUNCTION announcements_rm(p_pk1 BIGINT) RETURNS VOID AS $$
BEGIN
  DELETE FROM announcement_status WHERE announcements_pk1 = p_pk1;
  DELETE FROM announcements WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Moves an announcement to a position of its course; those in between shift by one.
CREATE OR REPLACE FUNCTION reposition_announcements(p_announcements_pk1 BIGINT, p_new_position INTEGER)
RETURNS VOID AS $$
DECLARE
  v_course BIGINT;
  v_old INTEGER;
BEGIN
  SELECT crsmain_pk1, order_num INTO v_course, v_old FROM announcements WHERE pk1 = p_announcements_pk1;
  IF v_old IS NULL OR v_old = p_new_position THEN
    RETURN;
  END IF;
  IF p_new_position < v_old THEN
    UPDATE announcements SET order_num = order_num + 1
     WHERE crsmain_pk1 IS NOT DISTINCT FROM v_course AND order_num >= p_new_position AND order_num < v_old;
  ELSE
    UPDATE announcements SET order_num = order_num - 1
     WHERE crsmain_pk1 IS NOT DISTINCT FROM v_course AND order_num > v_old AND order_num <= p_new_position;
  END IF;
  UPDATE announcements SET order_num = p_new_position WHERE pk1 = p_announcements_pk1;
END;
$$ LANGUAGE plpgsql;
