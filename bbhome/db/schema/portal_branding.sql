-- Portal brandings (blackboard.portal.data.PortalBranding, mapped by
-- blackboard.portal.persist.impl.PortalBrandingDbMap) and the host names and institution roles they
-- are shown for (brand_association, BrandAssociationDbMap; a null institution_roles_pk1 means all
-- roles, host name DEFAULT means any host). course_name_usage holds a PortalBranding.CourseNameUsageType name.
CREATE TABLE portal_branding (
  pk1                SERIAL PRIMARY KEY,
  dtmodified         TIMESTAMP NOT NULL DEFAULT now(),
  name               VARCHAR(255),
  virtual_host       VARCHAR(255),
  theme_pk1          INTEGER,
  color_palette_pk1  INTEGER,
  default_ind        CHAR(1) NOT NULL DEFAULT 'N',
  course_name_usage  VARCHAR(20) NOT NULL DEFAULT 'COURSENAMEANDID'
);

CREATE TABLE brand_association (
  pk1                    SERIAL PRIMARY KEY,
  dtmodified             TIMESTAMP NOT NULL DEFAULT now(),
  portal_branding_pk1    INTEGER NOT NULL REFERENCES portal_branding (pk1) ON DELETE CASCADE,
  institution_roles_pk1  INTEGER REFERENCES institution_roles (pk1) ON DELETE CASCADE,
  host_name              VARCHAR(255) NOT NULL,
  available_ind          CHAR(1) NOT NULL DEFAULT 'Y'
);

-- Remove procedure called by PortalBrandingDAO.deleteById (DeleteProcedureQuery: <table>_rm).
CREATE FUNCTION portal_branding_rm(p_pk1 BIGINT) RETURNS VOID AS $$
  DELETE FROM portal_branding WHERE pk1 = p_pk1
$$ LANGUAGE SQL;

-- The default branding, shown for any host and role.
INSERT INTO portal_branding (name, virtual_host, default_ind) VALUES ('Default', 'DEFAULT', 'Y');
INSERT INTO brand_association (portal_branding_pk1, host_name)
SELECT pk1, 'DEFAULT' FROM portal_branding WHERE default_ind = 'Y';

-- The default branding shows the default theme (branding_theme.sql).
UPDATE portal_branding SET theme_pk1 = (SELECT pk1 FROM branding_theme WHERE default_ind = 'Y')
WHERE default_ind = 'Y' AND theme_pk1 IS NULL;
