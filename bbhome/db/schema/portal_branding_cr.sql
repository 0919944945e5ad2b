-- Create procedure of portal_branding, called by InsertProcedureQuery ("{call portal_branding_cr(...)}")
-- when BrandingManagerImpl persists a new branding: the insert columns of PortalBrandingDbMap in map
-- order, the key as output.
CREATE OR REPLACE FUNCTION portal_branding_cr(OUT p_pk1 BIGINT, p_dtmodified TIMESTAMP, p_name VARCHAR,
                                              p_virtual_host VARCHAR, p_theme_pk1 BIGINT,
                                              p_color_palette_pk1 BIGINT, p_default_ind VARCHAR,
                                              p_course_name_usage VARCHAR)
AS $$
BEGIN
  INSERT INTO portal_branding (dtmodified, name, virtual_host, theme_pk1, color_palette_pk1, default_ind,
                               course_name_usage)
  VALUES (COALESCE(p_dtmodified, now()), p_name, p_virtual_host, p_theme_pk1, p_color_palette_pk1,
          COALESCE(p_default_ind, 'N'), COALESCE(p_course_name_usage, 'COURSENAMEANDID'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
