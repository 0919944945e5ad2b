-- Comments on blog and journal entries (blackboard.platform.blog.BlogEntryComment, BlogEntryCommentDAO).
CREATE SEQUENCE IF NOT EXISTS blog_entry_comment_seq;
CREATE TABLE blog_entry_comment (
  pk1               INTEGER PRIMARY KEY DEFAULT nextval('blog_entry_comment_seq'),
  blog_entry_pk1    INTEGER NOT NULL REFERENCES blog_entry (pk1) ON DELETE CASCADE,
  creator_user_id   INTEGER,
  comment_text      TEXT,
  text_format_type  CHAR(1),
  anonymous_ind     CHAR(1) DEFAULT 'N',
  creation_date     TIMESTAMP NOT NULL DEFAULT now()
);
CREATE INDEX blog_entry_comment_entry_ix ON blog_entry_comment (blog_entry_pk1);

CREATE OR REPLACE FUNCTION blog_entry_comment_cr(p_blog_entry_pk1 BIGINT, p_creator_user_id BIGINT,
    p_comment_text VARCHAR, p_text_format_type VARCHAR, p_anonymous_ind VARCHAR, p_creation_date TIMESTAMP,
    OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO blog_entry_comment (blog_entry_pk1, creator_user_id, comment_text, text_format_type, anonymous_ind,
                                  creation_date)
  VALUES (p_blog_entry_pk1, p_creator_user_id, p_comment_text, p_text_format_type, COALESCE(p_anonymous_ind, 'N'),
          COALESCE(p_creation_date, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
