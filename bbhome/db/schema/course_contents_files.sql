-- Links of files to the content items that hold them (ContentFileDbMap.COURSE_CONTENTS_FILES_MAP), written
-- by ContentFileDbPersisterImpl. Needs course_contents and files.
CREATE TABLE course_contents_files (
  course_contents_pk1  INTEGER NOT NULL REFERENCES course_contents (pk1) ON DELETE CASCADE,
  files_pk1            INTEGER NOT NULL REFERENCES files (pk1) ON DELETE CASCADE,
  PRIMARY KEY (course_contents_pk1, files_pk1)
);
CREATE INDEX course_contents_files_file_ie ON course_contents_files (files_pk1);
