-- Ancestors of each content item (read by ContentDbLoaderImpl for content paths, descendants and the
-- course map, by ContentFileDbLoaderImpl for the files of a subtree, by CourseContentManagerImpl): one
-- row per item and each of its ancestors, distance 1 for the parent. The item itself has no row; the
-- queries add it. Worked out from course_contents.parent_pk1, so it follows every insert, move and
-- delete. Needs course_contents.
CREATE OR REPLACE VIEW x_course_contents AS
WITH RECURSIVE x (ancestor_pk1, descendant_pk1, distance) AS (
  SELECT parent_pk1, pk1, 1 FROM course_contents WHERE parent_pk1 IS NOT NULL
  UNION ALL
  SELECT cc.parent_pk1, x.descendant_pk1, x.distance + 1
    FROM x, course_contents cc
   WHERE cc.pk1 = x.ancestor_pk1 AND cc.parent_pk1 IS NOT NULL
)
SELECT ancestor_pk1, descendant_pk1, distance FROM x;
