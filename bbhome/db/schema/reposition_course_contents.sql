-- Reposition procedure of course_contents (ContentDbPersisterImpl.reposition, RepositionContentQuery):
-- moves an item to a new position among the items of the same parent in its course; the others keep
-- their order and are numbered again from 0 around it. Needs course_contents.
CREATE OR REPLACE FUNCTION reposition_course_contents(p_course_contents_pk1 BIGINT, p_new_position INTEGER)
RETURNS VOID
AS $$
DECLARE
  v_parent BIGINT;
  v_course BIGINT;
BEGIN
  SELECT parent_pk1, crsmain_pk1 INTO v_parent, v_course FROM course_contents WHERE pk1 = p_course_contents_pk1;
  UPDATE course_contents cc SET position = CASE WHEN s.rn < p_new_position THEN s.rn ELSE s.rn + 1 END
    FROM (SELECT pk1, row_number() OVER (ORDER BY position, pk1) - 1 AS rn FROM course_contents
           WHERE crsmain_pk1 = v_course AND parent_pk1 IS NOT DISTINCT FROM v_parent
             AND pk1 <> p_course_contents_pk1) s
   WHERE cc.pk1 = s.pk1;
  UPDATE course_contents SET position = p_new_position WHERE pk1 = p_course_contents_pk1;
END;
$$ LANGUAGE plpgsql;
