-- Course links (blackboard.data.content.Link, mapped by LinkDbMap): a content item, announcement
-- or course menu entry (the referrer, one of the three *_pk1 columns) leading to another object
-- (link_source_pk1 in the table named by link_source_table). Read by LinkDbLoaderImpl.
CREATE TABLE link (
  pk1                  SERIAL PRIMARY KEY,
  title                VARCHAR(333),
  available_ind        CHAR(1) NOT NULL DEFAULT 'N',
  course_contents_pk1  INTEGER,
  announcements_pk1    INTEGER,
  course_toc_pk1       INTEGER,
  link_source_pk1      INTEGER,
  link_source_table    VARCHAR(64),
  dtmodified           TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX link_announcement_ie ON link (announcements_pk1);
CREATE INDEX link_content_ie ON link (course_contents_pk1);
CREATE INDEX link_source_ie ON link (link_source_pk1, link_source_table);

-- Create procedure called by InsertProcedureQuery (parameters in LinkDbMap order).
CREATE OR REPLACE FUNCTION link_cr(OUT p_pk1 BIGINT, p_title VARCHAR, p_available_ind VARCHAR,
    p_course_contents_pk1 BIGINT, p_announcements_pk1 BIGINT, p_course_toc_pk1 BIGINT, p_link_source_pk1 BIGINT,
    p_link_source_table VARCHAR)
AS $$
BEGIN
  INSERT INTO link (title, available_ind, course_contents_pk1, announcements_pk1, course_toc_pk1, link_source_pk1,
                    link_source_table)
  VALUES (p_title, COALESCE(p_available_ind, 'N'), p_course_contents_pk1, p_announcements_pk1, p_course_toc_pk1,
          p_link_source_pk1, p_link_source_table)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
