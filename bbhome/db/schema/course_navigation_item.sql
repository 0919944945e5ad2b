-- A navigation item as one course has it (blackboard.data.navigation.CourseNavigationItem, mapped by
-- CourseNavigationItemDbMap; written by CourseNavigationItemDbPersisterImpl through course_navigation_item_cr
-- and course_navigation_item_rm). Needs course_main and navigation_item.
CREATE SEQUENCE IF NOT EXISTS course_navigation_item_seq;
CREATE TABLE course_navigation_item (
  pk1                  INTEGER PRIMARY KEY DEFAULT nextval('course_navigation_item_seq'),
  crsmain_pk1          INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  navigation_item_pk1  INTEGER REFERENCES navigation_item (pk1) ON DELETE CASCADE,
  internal_handle      VARCHAR(255) NOT NULL,
  enabled_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  UNIQUE (crsmain_pk1, internal_handle)
);

CREATE OR REPLACE FUNCTION course_navigation_item_cr(OUT p_pk1 BIGINT, p_crsmain_pk1 BIGINT,
    p_navigation_item_pk1 BIGINT, p_internal_handle VARCHAR, p_enabled_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO course_navigation_item (crsmain_pk1, navigation_item_pk1, internal_handle, enabled_ind)
  VALUES (p_crsmain_pk1, p_navigation_item_pk1, p_internal_handle, COALESCE(p_enabled_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION course_navigation_item_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM course_navigation_item WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
