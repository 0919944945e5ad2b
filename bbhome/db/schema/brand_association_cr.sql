-- Create procedure of brand_association, called by InsertProcedureQuery
-- ("{call brand_association_cr(...)}") when BrandingManagerImpl persists the host and role of a
-- branding: the insert columns of BrandAssociationDbMap in map order, the key as output.
CREATE OR REPLACE FUNCTION brand_association_cr(OUT p_pk1 BIGINT, p_dtmodified TIMESTAMP,
                                                p_portal_branding_pk1 BIGINT, p_institution_roles_pk1 BIGINT,
                                                p_host_name VARCHAR, p_available_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO brand_association (dtmodified, portal_branding_pk1, institution_roles_pk1, host_name, available_ind)
  VALUES (COALESCE(p_dtmodified, now()), p_portal_branding_pk1, p_institution_roles_pk1, p_host_name,
          COALESCE(p_available_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
