-- Entries of blogs and journals (blackboard.platform.blog.BlogEntry); creator_user_id is the
-- author's course membership.
CREATE SEQUENCE IF NOT EXISTS blog_entry_seq;
CREATE TABLE blog_entry (
  pk1                    INTEGER PRIMARY KEY DEFAULT nextval('blog_entry_seq'),
  title                  VARCHAR(333),
  description            TEXT,
  text_format_type       CHAR(1),
  anonymous_ind          CHAR(1) DEFAULT 'N',
  blog_pk1               INTEGER NOT NULL REFERENCES blogs (pk1) ON DELETE CASCADE,
  creator_user_id        INTEGER,
  comment_modified_date  TIMESTAMP,
  comment_added_date     TIMESTAMP,
  status                 INTEGER,
  creation_date          TIMESTAMP NOT NULL DEFAULT now(),
  update_date            TIMESTAMP NOT NULL DEFAULT now()
);
CREATE INDEX blog_entry_blog_ix ON blog_entry (blog_pk1);
CREATE INDEX blog_entry_creator_ix ON blog_entry (creator_user_id);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new entry.
CREATE OR REPLACE FUNCTION blog_entry_cr(p_title VARCHAR, p_description VARCHAR, p_text_format_type VARCHAR,
    p_anonymous_ind VARCHAR, p_blog_pk1 BIGINT, p_creator_user_id BIGINT, p_comment_modified_date TIMESTAMP,
    p_comment_added_date TIMESTAMP, p_status INTEGER, p_creation_date TIMESTAMP, p_update_date TIMESTAMP,
    OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO blog_entry (title, description, text_format_type, anonymous_ind, blog_pk1, creator_user_id,
                          comment_modified_date, comment_added_date, status, creation_date, update_date)
  VALUES (p_title, p_description, p_text_format_type, COALESCE(p_anonymous_ind, 'N'), p_blog_pk1, p_creator_user_id,
          p_comment_modified_date, p_comment_added_date, p_status, COALESCE(p_creation_date, now()),
          COALESCE(p_update_date, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
