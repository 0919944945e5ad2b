-- Blogs and journals of courses (blackboard.platform.blog.Blog): type I for individual blogs
-- (one per user), C for the course blog, G for group blogs; journal_ind marks journals.
CREATE SEQUENCE IF NOT EXISTS blogs_seq;
CREATE TABLE blogs (
  pk1                    INTEGER PRIMARY KEY DEFAULT nextval('blogs_seq'),
  crsmain_pk1            INTEGER NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  allow_anonymous_ind    CHAR(1) DEFAULT 'N',
  title                  VARCHAR(333),
  description            TEXT,
  text_format_type       CHAR(1),
  journal_ind            CHAR(1) DEFAULT 'N',
  entry_modified_date    TIMESTAMP,
  comment_modified_date  TIMESTAMP,
  type                   VARCHAR(50),
  index_type             VARCHAR(50),
  allow_mod_entry        CHAR(1) DEFAULT 'N',
  allow_mod_comments     CHAR(1) DEFAULT 'N',
  viewable_by_all        CHAR(1) DEFAULT 'N',
  update_date            TIMESTAMP,
  start_date             TIMESTAMP,
  end_date               TIMESTAMP,
  available_ind          CHAR(1) DEFAULT 'Y',
  allow_grading          CHAR(1) DEFAULT 'N',
  grade_handle           VARCHAR(255),
  groups_pk1             INTEGER,
  group_attempt_pk1      INTEGER
);
CREATE INDEX blogs_crs_ix ON blogs (crsmain_pk1);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new blog.
CREATE OR REPLACE FUNCTION blogs_cr(p_crsmain_pk1 BIGINT, p_allow_anonymous_ind VARCHAR, p_title VARCHAR,
    p_description VARCHAR, p_text_format_type VARCHAR, p_journal_ind VARCHAR, p_entry_modified_date TIMESTAMP,
    p_comment_modified_date TIMESTAMP, p_type VARCHAR, p_index_type VARCHAR, p_allow_mod_entry VARCHAR,
    p_allow_mod_comments VARCHAR, p_viewable_by_all VARCHAR, p_update_date TIMESTAMP, p_start_date TIMESTAMP,
    p_end_date TIMESTAMP, p_available_ind VARCHAR, p_allow_grading VARCHAR, p_grade_handle VARCHAR,
    p_groups_pk1 BIGINT, p_group_attempt_pk1 BIGINT, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO blogs (crsmain_pk1, allow_anonymous_ind, title, description, text_format_type, journal_ind,
                     entry_modified_date, comment_modified_date, type, index_type, allow_mod_entry,
                     allow_mod_comments, viewable_by_all, update_date, start_date, end_date, available_ind,
                     allow_grading, grade_handle, groups_pk1, group_attempt_pk1)
  VALUES (p_crsmain_pk1, p_allow_anonymous_ind, p_title, p_description, p_text_format_type, p_journal_ind,
          p_entry_modified_date, p_comment_modified_date, p_type, p_index_type, p_allow_mod_entry,
          p_allow_mod_comments, p_viewable_by_all, COALESCE(p_update_date, now()), p_start_date, p_end_date,
          COALESCE(p_available_ind, 'Y'), p_allow_grading, p_grade_handle, p_groups_pk1, p_group_attempt_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
