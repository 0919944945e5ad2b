-- The average rating of a discussion post (msg_user_rating), null when it has none; called by
-- MessageDbLoaderImpl and the discussionboard queries as msg_rating(pk1).
CREATE OR REPLACE FUNCTION msg_rating(p_pk1 BIGINT) RETURNS NUMERIC
AS $$
  SELECT avg(rating) FROM msg_user_rating WHERE msgmain_pk1 = p_pk1
$$ LANGUAGE sql STABLE;
