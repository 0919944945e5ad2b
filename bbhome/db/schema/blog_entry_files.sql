-- Files attached to blog and journal entries (blackboard.platform.blog.BlogEntryFile, BlogEntryFileDAO).
CREATE SEQUENCE IF NOT EXISTS blog_entry_files_seq;
CREATE TABLE blog_entry_files (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('blog_entry_files_seq'),
  blog_entry_pk1  INTEGER NOT NULL REFERENCES blog_entry (pk1) ON DELETE CASCADE,
  file_name       VARCHAR(1000),
  link_name       VARCHAR(1000),
  file_size       BIGINT
);
CREATE INDEX blog_entry_files_entry_ix ON blog_entry_files (blog_entry_pk1);

CREATE OR REPLACE FUNCTION blog_entry_files_cr(p_blog_entry_pk1 BIGINT, p_file_name VARCHAR, p_link_name VARCHAR,
    p_file_size BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO blog_entry_files (blog_entry_pk1, file_name, link_name, file_size)
  VALUES (p_blog_entry_pk1, p_file_name, p_link_name, p_file_size)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
