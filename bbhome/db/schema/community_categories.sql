-- Organization catalog categories (blackboard.persist.category.impl.OrganizationCategoryDbMap),
-- loaded through CategoryDbQuery by OrganizationCategoryDbLoaderImpl and written by
-- OrganizationCategoryDbPersisterImpl through community_categories_cr. batch_uid is the category id
-- (community_categories_ak1); parent_pk1 the parent category (community_categories_fk2), null for a
-- root category.
CREATE SEQUENCE IF NOT EXISTS community_categories_seq;
CREATE TABLE community_categories (
  pk1            INTEGER PRIMARY KEY DEFAULT nextval('community_categories_seq'),
  dtcreated      TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified     TIMESTAMP NOT NULL DEFAULT now(),
  batch_uid      VARCHAR(256),
  title          VARCHAR(333) NOT NULL,
  description    VARCHAR(4000),
  parent_pk1     INTEGER,
  data_src_pk1   INTEGER,
  frontpage_ind  CHAR(1) NOT NULL DEFAULT 'N',
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y',
  restrict_ind   CHAR(1) NOT NULL DEFAULT 'N',
  row_status     INTEGER NOT NULL DEFAULT 0,
  CONSTRAINT community_categories_ak1 UNIQUE (batch_uid),
  CONSTRAINT community_categories_fk2 FOREIGN KEY (parent_pk1) REFERENCES community_categories (pk1)
);

CREATE OR REPLACE FUNCTION community_categories_cr(OUT p_pk1 BIGINT, p_batch_uid VARCHAR, p_title VARCHAR,
                                                   p_description VARCHAR, p_parent_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                                   p_frontpage_ind VARCHAR, p_available_ind VARCHAR,
                                                   p_restrict_ind VARCHAR, p_row_status INTEGER)
AS $$
BEGIN
  INSERT INTO community_categories (batch_uid, title, description, parent_pk1, data_src_pk1, frontpage_ind,
                                  available_ind, restrict_ind, row_status)
  VALUES (p_batch_uid, p_title, p_description, p_parent_pk1, p_data_src_pk1, COALESCE(p_frontpage_ind, 'N'),
          COALESCE(p_available_ind, 'Y'), COALESCE(p_restrict_ind, 'N'), COALESCE(p_row_status, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
