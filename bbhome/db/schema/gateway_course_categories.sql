-- Courses in course catalog categories (blackboard.data.category.BbCourseCategoryMembership,
-- CourseCategoryMembershipDbMap), loaded by CourseCategoryMembershipDbLoaderImpl and written by
-- CourseCategoryMembershipDbPersisterImpl. A course is in a category once
-- (gateway_course_categories_ak1); the category must exist (gateway_course_category_fk2). Course
-- searches and the catalog read it too (CourseSearch, CourseCatalogSearch).
CREATE TABLE gateway_course_categories (
  pk1            SERIAL PRIMARY KEY,
  dtcreated      TIMESTAMP NOT NULL DEFAULT now(),
  gatewaycat_pk1 INTEGER NOT NULL,
  crsmain_pk1    BIGINT NOT NULL REFERENCES course_main (pk1) ON DELETE CASCADE,
  data_src_pk1   INTEGER,
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y',
  row_status     INTEGER NOT NULL DEFAULT 0,
  CONSTRAINT gateway_course_categories_ak1 UNIQUE (gatewaycat_pk1, crsmain_pk1),
  CONSTRAINT gateway_course_category_fk2 FOREIGN KEY (gatewaycat_pk1) REFERENCES gateway_categories (pk1)
);
CREATE INDEX gateway_course_categories_ie1 ON gateway_course_categories (crsmain_pk1);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION gateway_course_categories_cr(OUT p_pk1 BIGINT, p_gatewaycat_pk1 BIGINT,
                                                        p_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT,
                                                        p_available_ind VARCHAR, p_row_status INTEGER)
AS $$
BEGIN
  INSERT INTO gateway_course_categories (gatewaycat_pk1, crsmain_pk1, data_src_pk1, available_ind, row_status)
  VALUES (p_gatewaycat_pk1, p_crsmain_pk1, p_data_src_pk1, COALESCE(p_available_ind, 'Y'), COALESCE(p_row_status, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure called by DeleteProcedureQuery from CourseCategoryMembershipDbPersisterImpl.deleteById;
-- the membership's batch UID rows cascade.
CREATE OR REPLACE FUNCTION gateway_course_categories_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM gateway_course_categories WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
