-- The thread start of a discussion post (the ancestor without a parent), called by
-- MessageDbLoaderImpl and the discussionboard queries as msg_ancestor_pk1(pk1).
CREATE OR REPLACE FUNCTION msg_ancestor_pk1(p_pk1 BIGINT) RETURNS INTEGER
AS $$
  WITH RECURSIVE up (pk1, msgmain_pk1) AS (
    SELECT pk1, msgmain_pk1 FROM msg_main WHERE pk1 = p_pk1
    UNION ALL
    SELECT m.pk1, m.msgmain_pk1 FROM msg_main m JOIN up ON m.pk1 = up.msgmain_pk1
  )
  SELECT pk1 FROM up WHERE msgmain_pk1 IS NULL
$$ LANGUAGE sql STABLE;
