-- Themes of the branding (blackboard.platform.branding.common.Theme, ThemeDAO, ThemeManagerImpl):
-- a theme's style sheets (css_location, rtl_css_location for right-to-left pages) and the folder
-- of its other files (base_location). A branding names its theme in portal_branding.theme_pk1;
-- a theme with no theme type has no colour palettes of its type and no course themes.
CREATE SEQUENCE IF NOT EXISTS branding_theme_seq;
CREATE TABLE branding_theme (
  pk1               BIGINT PRIMARY KEY DEFAULT nextval('branding_theme_seq'),
  name              VARCHAR(255),
  ext_ref           VARCHAR(255) NOT NULL UNIQUE,
  default_ind       CHAR(1) NOT NULL DEFAULT 'N',
  theme_type_pk1    BIGINT REFERENCES branding_theme_type (pk1),
  css_location      VARCHAR(1000),
  rtl_css_location  VARCHAR(1000),
  base_location     VARCHAR(1000),
  dtmodified        TIMESTAMP NOT NULL DEFAULT now()
);

-- Create procedure of branding_theme (InsertProcedureQuery): the key as output, then the insert
-- columns of Theme in map order.
CREATE OR REPLACE FUNCTION branding_theme_cr(OUT p_pk1 BIGINT, p_name VARCHAR, p_ext_ref VARCHAR,
                                             p_default_ind VARCHAR, p_theme_type_pk1 BIGINT,
                                             p_css_location VARCHAR, p_rtl_css_location VARCHAR,
                                             p_base_location VARCHAR, p_dtmodified TIMESTAMP)
AS $$
BEGIN
  INSERT INTO branding_theme (name, ext_ref, default_ind, theme_type_pk1, css_location, rtl_css_location,
                              base_location, dtmodified)
  VALUES (p_name, p_ext_ref, COALESCE(p_default_ind, 'N'), p_theme_type_pk1, p_css_location, p_rtl_css_location,
          p_base_location, COALESCE(p_dtmodified, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- The default theme, the theme of the default branding (see portal_branding.sql).
INSERT INTO branding_theme (name, ext_ref, default_ind, css_location, rtl_css_location, base_location)
VALUES ('Default', 'default', 'Y', '/branding/themes/default/theme.css', '/branding/themes/default/theme_rtl.css',
        '/branding/themes/default');
