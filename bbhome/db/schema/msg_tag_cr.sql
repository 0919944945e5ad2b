-- Create procedure of msg_tag, called by InsertProcedureQuery ("msg_tag_cr(...)") when
-- MessageTagDAO stores a post's tag: the post and the tag, the key as output.
CREATE OR REPLACE FUNCTION msg_tag_cr(OUT p_pk1 BIGINT, p_msgmain_pk1 BIGINT, p_tag_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO msg_tag (msgmain_pk1, tag_pk1) VALUES (p_msgmain_pk1, p_tag_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
