-- Course menu entries (blackboard.data.navigation.CourseToc, mapped by CourseTocDbMap; loaded by
-- CourseTocDbLoaderImpl, written by CourseTocManagerImpl for top-level content items).
CREATE TABLE course_toc (
  pk1                  SERIAL PRIMARY KEY,
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  crsmain_pk1          INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  course_contents_pk1  INTEGER,
  label                VARCHAR(255),
  internal_handle      VARCHAR(255),
  url                  VARCHAR(1024),
  position             INTEGER NOT NULL DEFAULT 0,
  enabled_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  entry_point_ind      CHAR(1) NOT NULL DEFAULT 'N',
  allow_guest_ind      CHAR(1) NOT NULL DEFAULT 'N',
  allow_observer_ind   CHAR(1) NOT NULL DEFAULT 'N',
  launch_in_new_ind    CHAR(1) NOT NULL DEFAULT 'N',
  target_type          VARCHAR(20) NOT NULL DEFAULT 'CONTENT_LINK'
);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new entry; a negative
-- position puts the entry last.
CREATE OR REPLACE FUNCTION course_toc_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_course_contents_pk1 BIGINT,
                                         p_label VARCHAR, p_internal_handle VARCHAR, p_url VARCHAR,
                                         p_position INTEGER, p_enabled_ind VARCHAR, p_entry_point_ind VARCHAR,
                                         p_allow_guest_ind VARCHAR, p_allow_observer_ind VARCHAR,
                                         p_launch_in_new_ind VARCHAR, p_target_type VARCHAR)
AS $$
BEGIN
  INSERT INTO course_toc (crsmain_pk1, course_contents_pk1, label, internal_handle, url, position, enabled_ind,
                          entry_point_ind, allow_guest_ind, allow_observer_ind, launch_in_new_ind, target_type)
  VALUES (p_crsmain_pk1, p_course_contents_pk1, p_label, p_internal_handle, p_url,
          CASE WHEN p_position IS NULL OR p_position < 0
               THEN (SELECT COALESCE(MAX(position) + 1, 0) FROM course_toc WHERE crsmain_pk1 = p_crsmain_pk1)
               ELSE p_position END,
          COALESCE(p_enabled_ind, 'Y'), COALESCE(p_entry_point_ind, 'N'), COALESCE(p_allow_guest_ind, 'N'),
          COALESCE(p_allow_observer_ind, 'N'), COALESCE(p_launch_in_new_ind, 'N'),
          COALESCE(p_target_type, 'CONTENT_LINK'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
