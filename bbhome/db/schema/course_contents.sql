-- Content items of courses (blackboard.persist.content.impl.ContentDbMap): folders, items, links and the
-- other content handlers' items (cnthndlr_handle), a tree through parent_pk1. Written by ContentDbPersisterImpl
-- through course_contents_cr and course_contents_rm, loaded by ContentDbLoaderImpl. Needs course_main.
CREATE SEQUENCE IF NOT EXISTS course_contents_seq;
CREATE TABLE course_contents (
  pk1                    INTEGER PRIMARY KEY DEFAULT nextval('course_contents_seq'),
  dtcreated              TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified             TIMESTAMP NOT NULL DEFAULT now(),
  cnthndlr_handle        VARCHAR(100),
  crsmain_pk1            BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  parent_pk1             BIGINT REFERENCES course_contents (pk1) ON DELETE CASCADE,
  copy_from_pk1          BIGINT,
  allow_guest_ind        CHAR(1) NOT NULL DEFAULT 'N',
  allow_observer_ind     CHAR(1) NOT NULL DEFAULT 'N',
  available_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  is_group_content       CHAR(1) NOT NULL DEFAULT 'N',
  describe_ind           CHAR(1) NOT NULL DEFAULT 'N',
  folder_ind             CHAR(1) NOT NULL DEFAULT 'N',
  cartridge_ind          CHAR(1) NOT NULL DEFAULT 'N',
  lesson_ind             CHAR(1) NOT NULL DEFAULT 'N',
  reviewable_ind         CHAR(1) NOT NULL DEFAULT 'N',
  view_mode              CHAR(1),
  sequential_ind         CHAR(1) NOT NULL DEFAULT 'N',
  tracking_ind           CHAR(1) NOT NULL DEFAULT 'N',
  new_window_ind         CHAR(1) NOT NULL DEFAULT 'N',
  end_date               TIMESTAMP,
  start_date             TIMESTAMP,
  data_version           INTEGER NOT NULL DEFAULT 0,
  position               INTEGER NOT NULL DEFAULT 0,
  font_color             VARCHAR(20),
  title                  VARCHAR(333),
  description            VARCHAR(750),
  web_url                VARCHAR(1024),
  web_url_host           VARCHAR(255),
  offline_name           VARCHAR(255),
  offline_path           VARCHAR(1000),
  link_ref               VARCHAR(255),
  sample_content_ind     CHAR(1) NOT NULL DEFAULT 'N',
  partially_visible_ind  CHAR(1) NOT NULL DEFAULT 'N',
  text_format_type       CHAR(1),
  content_type           VARCHAR(10),
  folder_type            CHAR(1),
  main_data              TEXT,
  extended_data          TEXT
);
CREATE INDEX course_contents_course_ie ON course_contents (crsmain_pk1);
CREATE INDEX course_contents_parent_ie ON course_contents (parent_pk1);

-- Create procedure called by InsertProcedureQuery: the columns of ContentDbMap in the order of its mappings
-- (the key, an output, comes second there). A negative position puts the item last among its siblings.
CREATE OR REPLACE FUNCTION course_contents_cr(p_cnthndlr_handle VARCHAR, OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_parent_pk1 BIGINT, p_copy_from_pk1 BIGINT, p_allow_guest_ind VARCHAR, p_allow_observer_ind VARCHAR, p_available_ind VARCHAR, p_is_group_content VARCHAR, p_describe_ind VARCHAR, p_folder_ind VARCHAR, p_cartridge_ind VARCHAR, p_lesson_ind VARCHAR, p_reviewable_ind VARCHAR, p_view_mode VARCHAR, p_sequential_ind VARCHAR, p_tracking_ind VARCHAR, p_new_window_ind VARCHAR, p_end_date TIMESTAMP, p_start_date TIMESTAMP, p_data_version INTEGER, p_position INTEGER, p_font_color VARCHAR, p_title VARCHAR, p_description VARCHAR, p_web_url VARCHAR, p_web_url_host VARCHAR, p_offline_name VARCHAR, p_offline_path VARCHAR, p_link_ref VARCHAR, p_sample_content_ind VARCHAR, p_partially_visible_ind VARCHAR, p_text_format_type VARCHAR, p_content_type VARCHAR, p_folder_type VARCHAR, p_main_data TEXT, p_extended_data TEXT)
AS $$
BEGIN
  INSERT INTO course_contents (cnthndlr_handle, crsmain_pk1, parent_pk1, copy_from_pk1, allow_guest_ind, allow_observer_ind, available_ind, is_group_content, describe_ind, folder_ind, cartridge_ind, lesson_ind, reviewable_ind, view_mode, sequential_ind, tracking_ind, new_window_ind, end_date, start_date, data_version, position, font_color, title, description, web_url, web_url_host, offline_name, offline_path, link_ref, sample_content_ind, partially_visible_ind, text_format_type, content_type, folder_type, main_data, extended_data)
  VALUES (p_cnthndlr_handle, p_crsmain_pk1, p_parent_pk1, p_copy_from_pk1, COALESCE(p_allow_guest_ind, 'N'), COALESCE(p_allow_observer_ind, 'N'), COALESCE(p_available_ind, 'Y'), COALESCE(p_is_group_content, 'N'), COALESCE(p_describe_ind, 'N'), COALESCE(p_folder_ind, 'N'), COALESCE(p_cartridge_ind, 'N'), COALESCE(p_lesson_ind, 'N'), COALESCE(p_reviewable_ind, 'N'), p_view_mode, COALESCE(p_sequential_ind, 'N'), COALESCE(p_tracking_ind, 'N'), COALESCE(p_new_window_ind, 'N'), p_end_date, p_start_date, COALESCE(p_data_version, 0), CASE WHEN p_position IS NULL OR p_position < 0 THEN (SELECT COALESCE(MAX(position) + 1, 0) FROM course_contents WHERE crsmain_pk1 = p_crsmain_pk1 AND parent_pk1 IS NOT DISTINCT FROM p_parent_pk1) ELSE p_position END, p_font_color, p_title, p_description, p_web_url, p_web_url_host, p_offline_name, p_offline_path, p_link_ref, COALESCE(p_sample_content_ind, 'N'), COALESCE(p_partially_visible_ind, 'N'), p_text_format_type, p_content_type, p_folder_type, p_main_data, p_extended_data)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery: the item with its files and adaptive-release rules; child
-- items go with it (parent_pk1 cascades).
CREATE OR REPLACE FUNCTION course_contents_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM course_contents_files WHERE course_contents_pk1 = p_pk1;
  DELETE FROM avl_rule WHERE course_contents_pk1 = p_pk1;
  DELETE FROM course_contents WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
