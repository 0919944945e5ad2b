-- Portal roles of course catalog categories (blackboard.data.category.CategoryRoleAssociation,
-- CategoryRoleAssociationDbMap.GC_MAP): a restricted category (gateway_categories.restrict_ind) is
-- shown to users of these institution roles. Loaded by CourseCategoryDbLoaderImpl, written by
-- CourseCategoryDbPersisterImpl (persistRoleAssociation / removeRoleAssociation).
CREATE TABLE gateway_categories_roles (
  pk1                    SERIAL PRIMARY KEY,
  gateway_categories_pk1 INTEGER NOT NULL REFERENCES gateway_categories (pk1),
  institution_roles_pk1  INTEGER NOT NULL,
  CONSTRAINT gateway_categories_roles_ak1 UNIQUE (gateway_categories_pk1, institution_roles_pk1)
);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION gateway_categories_roles_cr(OUT p_pk1 BIGINT, p_gateway_categories_pk1 BIGINT,
                                                       p_institution_roles_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gateway_categories_roles (gateway_categories_pk1, institution_roles_pk1)
  VALUES (p_gateway_categories_pk1, p_institution_roles_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery from removeRoleAssociation: the category and the
-- portal role of the association.
CREATE OR REPLACE FUNCTION gateway_categories_roles_rm(p_gateway_categories_pk1 BIGINT, p_institution_roles_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM gateway_categories_roles
   WHERE gateway_categories_pk1 = p_gateway_categories_pk1 AND institution_roles_pk1 = p_institution_roles_pk1;
END;
$$ LANGUAGE plpgsql;
