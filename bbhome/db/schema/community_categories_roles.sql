-- Portal roles of organization catalog categories (blackboard.data.category.CategoryRoleAssociation,
-- CategoryRoleAssociationDbMap.CC_MAP): a restricted category (community_categories.restrict_ind) is
-- shown to users of these institution roles. Loaded by OrganizationCategoryDbLoaderImpl, written by
-- OrganizationCategoryDbPersisterImpl (persistRoleAssociation / removeRoleAssociation).
CREATE TABLE community_categories_roles (
  pk1                      SERIAL PRIMARY KEY,
  community_categories_pk1 INTEGER NOT NULL REFERENCES community_categories (pk1),
  institution_roles_pk1    INTEGER NOT NULL,
  CONSTRAINT community_categories_roles_ak1 UNIQUE (community_categories_pk1, institution_roles_pk1)
);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION community_categories_roles_cr(OUT p_pk1 BIGINT, p_community_categories_pk1 BIGINT,
                                                         p_institution_roles_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO community_categories_roles (community_categories_pk1, institution_roles_pk1)
  VALUES (p_community_categories_pk1, p_institution_roles_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery from removeRoleAssociation: the category and the
-- portal role of the association.
CREATE OR REPLACE FUNCTION community_categories_roles_rm(p_community_categories_pk1 BIGINT, p_institution_roles_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM community_categories_roles
   WHERE community_categories_pk1 = p_community_categories_pk1 AND institution_roles_pk1 = p_institution_roles_pk1;
END;
$$ LANGUAGE plpgsql;
