-- Theme types of the branding (blackboard.platform.branding.common.ThemeType, ThemeTypeDAO,
-- ThemeTypeManagerImpl); a colour palette has a style sheet <ext_ref>.css per theme type.
CREATE SEQUENCE IF NOT EXISTS branding_theme_type_seq;
CREATE TABLE branding_theme_type (
  pk1      BIGINT PRIMARY KEY DEFAULT nextval('branding_theme_type_seq'),
  name     VARCHAR(255),
  ext_ref  VARCHAR(255) NOT NULL UNIQUE
);

-- Create procedure of branding_theme_type (InsertProcedureQuery): the key as output, then the
-- insert columns of ThemeType in map order.
CREATE OR REPLACE FUNCTION branding_theme_type_cr(OUT p_pk1 BIGINT, p_name VARCHAR, p_ext_ref VARCHAR)
AS $$
BEGIN
  INSERT INTO branding_theme_type (name, ext_ref) VALUES (p_name, p_ext_ref)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
