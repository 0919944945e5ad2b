-- Blog and journal entries a user has read (BlogUnreadCountsManagerImpl counts the others for the
-- notification digest). blog_entry_pk1 refers to blog_entry.pk1.
CREATE TABLE blog_entry_read (
  blog_entry_pk1  INTEGER NOT NULL,
  users_pk1       INTEGER NOT NULL,
  dtread          TIMESTAMP NOT NULL DEFAULT now(),
  PRIMARY KEY (blog_entry_pk1, users_pk1)
);
