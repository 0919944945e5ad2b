-- Organizations in organization catalog categories
-- (blackboard.data.category.BbOrganizationCategoryMembership, OrganizationCategoryMembershipDbMap),
-- loaded by OrganizationCategoryMembershipDbLoaderImpl and written by
-- OrganizationCategoryMembershipDbPersisterImpl. An organization is in a category once
-- (community_course_category_ak1); the category must exist (community_course_category_fk2). Course
-- searches and the catalog read it too (CourseSearch, CourseCatalogSearch).
CREATE TABLE community_course_categories (
  pk1            SERIAL PRIMARY KEY,
  dtcreated      TIMESTAMP NOT NULL DEFAULT now(),
  commcat_pk1    INTEGER NOT NULL,
  crsmain_pk1    BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  data_src_pk1   INTEGER,
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y',
  row_status     INTEGER NOT NULL DEFAULT 0,
  CONSTRAINT community_course_category_ak1 UNIQUE (commcat_pk1, crsmain_pk1),
  CONSTRAINT community_course_category_fk2 FOREIGN KEY (commcat_pk1) REFERENCES community_categories (pk1)
);
CREATE INDEX community_course_categories_ie1 ON community_course_categories (crsmain_pk1);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION community_course_categories_cr(OUT p_pk1 BIGINT, p_commcat_pk1 BIGINT,
                                                          p_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                                          p_available_ind VARCHAR, p_row_status INTEGER)
AS $$
BEGIN
  INSERT INTO community_course_categories (commcat_pk1, crsmain_pk1, data_src_pk1, available_ind, row_status)
  VALUES (p_commcat_pk1, p_crsmain_pk1, p_data_src_pk1, COALESCE(p_available_ind, 'Y'), COALESCE(p_row_status, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery from
-- OrganizationCategoryMembershipDbPersisterImpl.deleteById; the membership's batch UID rows cascade.
CREATE OR REPLACE FUNCTION community_course_categories_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM community_course_categories WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
