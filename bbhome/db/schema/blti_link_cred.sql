-- The key and secret set on one LTI link itself (blackboard.data.blti.BasicLTILinkCredential,
-- BasicLTILinkCredentialDAO), used instead of those of its domain config; course_contents_pk1 is
-- the link's content item.
CREATE TABLE blti_link_cred (
  pk1                 SERIAL PRIMARY KEY,
  course_contents_pk1 INTEGER NOT NULL REFERENCES course_contents (pk1) ON DELETE CASCADE,
  cred_key            VARCHAR(255),
  cred_secret         VARCHAR(255)
);
CREATE INDEX blti_link_cred_content_ie ON blti_link_cred (course_contents_pk1);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION blti_link_cred_cr(OUT p_pk1 BIGINT, p_course_contents_pk1 BIGINT, p_cred_key VARCHAR,
                                             p_cred_secret VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_link_cred (course_contents_pk1, cred_key, cred_secret)
  VALUES (p_course_contents_pk1, p_cred_key, p_cred_secret)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
