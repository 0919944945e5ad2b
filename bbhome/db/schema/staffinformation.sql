-- Staff information of courses (blackboard.persist.content.impl.StaffInfoDbMap): contacts and the folders that
-- hold them (folder_ind), a tree through parent_pk1 ordered by position. Written by StaffInfoDbPersisterImpl
-- through staffinformation_cr, staffinformation_rm and reposition_staff_info. Needs course_main.
-- (Restored from the database after an accidental overwrite: table and staffinformation_cr as their author
-- loaded them.)
CREATE SEQUENCE IF NOT EXISTS staffinformation_seq;
CREATE TABLE staffinformation (
  pk1               INTEGER PRIMARY KEY DEFAULT nextval('staffinformation_seq'),
  dtmodified        TIMESTAMP NOT NULL DEFAULT now(),
  crsmain_pk1       INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  parent_pk1        INTEGER REFERENCES staffinformation (pk1) ON DELETE CASCADE,
  available_ind     CHAR(1) NOT NULL DEFAULT 'Y',
  folder_ind        CHAR(1) NOT NULL DEFAULT 'N',
  position          INTEGER NOT NULL DEFAULT 0,
  font_color        VARCHAR(20),
  title             VARCHAR(333),
  phone             VARCHAR(255),
  sirtitle          VARCHAR(255),
  first_name        VARCHAR(255),
  last_name         VARCHAR(255),
  email             VARCHAR(255),
  office_hours      VARCHAR(1000),
  office_address    VARCHAR(1000),
  image             VARCHAR(1000),
  homepage_url      VARCHAR(1000),
  biography         TEXT,
  text_format_type  CHAR(1)
);
CREATE INDEX staffinformation_crs_ix ON staffinformation (crsmain_pk1);
CREATE INDEX staffinformation_parent_ie ON staffinformation (parent_pk1);

-- Create procedure called by InsertProcedureQuery; a new entry without a position goes last among its siblings.
CREATE OR REPLACE FUNCTION staffinformation_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_parent_pk1 BIGINT,
    p_available_ind VARCHAR, p_folder_ind VARCHAR, p_position INTEGER, p_font_color VARCHAR, p_title VARCHAR,
    p_phone VARCHAR, p_sirtitle VARCHAR, p_first_name VARCHAR, p_last_name VARCHAR, p_email VARCHAR,
    p_office_hours VARCHAR, p_office_address VARCHAR, p_image VARCHAR, p_homepage_url VARCHAR, p_biography VARCHAR,
    p_text_format_type VARCHAR)
AS $$
DECLARE
  v_position INTEGER := p_position;
BEGIN
  IF v_position IS NULL OR v_position < 0 THEN
    SELECT COALESCE(MAX(position) + 1, 0) INTO v_position FROM staffinformation
    WHERE crsmain_pk1 = p_crsmain_pk1 AND parent_pk1 IS NOT DISTINCT FROM p_parent_pk1;
  END IF;
  INSERT INTO staffinformation (crsmain_pk1, parent_pk1, available_ind, folder_ind, position, font_color, title,
                                phone, sirtitle, first_name, last_name, email, office_hours, office_address, image,
                                homepage_url, biography, text_format_type)
  VALUES (p_crsmain_pk1, p_parent_pk1, COALESCE(p_available_ind, 'Y'), COALESCE(p_folder_ind, 'N'), v_position,
          p_font_color, p_title, p_phone, p_sirtitle, p_first_name, p_last_name, p_email, p_office_hours,
          p_office_address, p_image, p_homepage_url, p_biography, p_text_format_type)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery: the entry, with the entries of a folder (cascade).
CREATE OR REPLACE FUNCTION staffinformation_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM staffinformation WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Moves an entry to a new position among its siblings, shifting the entries in between.
CREATE OR REPLACE FUNCTION reposition_staff_info(p_staffinformation_pk1 BIGINT, p_new_position INTEGER)
RETURNS VOID
AS $$
DECLARE
  v_parent BIGINT;
  v_course BIGINT;
  v_old INTEGER;
BEGIN
  SELECT parent_pk1, crsmain_pk1, position INTO v_parent, v_course, v_old FROM staffinformation
   WHERE pk1 = p_staffinformation_pk1;
  IF v_old IS NULL OR v_old = p_new_position THEN
    RETURN;
  END IF;
  IF p_new_position < v_old THEN
    UPDATE staffinformation SET position = position + 1
     WHERE crsmain_pk1 = v_course AND parent_pk1 IS NOT DISTINCT FROM v_parent
       AND position >= p_new_position AND position < v_old;
  ELSE
    UPDATE staffinformation SET position = position - 1
     WHERE crsmain_pk1 = v_course AND parent_pk1 IS NOT DISTINCT FROM v_parent
       AND position > v_old AND position <= p_new_position;
  END IF;
  UPDATE staffinformation SET position = p_new_position WHERE pk1 = p_staffinformation_pk1;
END;
$$ LANGUAGE plpgsql;
