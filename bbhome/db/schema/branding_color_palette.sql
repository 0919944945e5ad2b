-- Colour palettes of the branding (blackboard.platform.branding.common.ColorPalette, ColorPaletteDAO,
-- ColorPaletteManagerImpl); a palette's style sheets are in its folder (docs/colorpalettes/<ext_ref>
-- for a default palette, /branding/colorpalettes/<ext_ref> otherwise).
CREATE SEQUENCE IF NOT EXISTS branding_color_palette_seq;
CREATE TABLE branding_color_palette (
  pk1          BIGINT PRIMARY KEY DEFAULT nextval('branding_color_palette_seq'),
  name         VARCHAR(255),
  ext_ref      VARCHAR(255) NOT NULL UNIQUE,
  default_ind  CHAR(1) NOT NULL DEFAULT 'N',
  dtmodified   TIMESTAMP NOT NULL DEFAULT now()
);

-- Create procedure of branding_color_palette (InsertProcedureQuery): the key as output, then the
-- insert columns of ColorPalette in map order.
CREATE OR REPLACE FUNCTION branding_color_palette_cr(OUT p_pk1 BIGINT, p_name VARCHAR, p_ext_ref VARCHAR,
                                                     p_default_ind VARCHAR, p_dtmodified TIMESTAMP)
AS $$
BEGIN
  INSERT INTO branding_color_palette (name, ext_ref, default_ind, dtmodified)
  VALUES (p_name, p_ext_ref, COALESCE(p_default_ind, 'N'), COALESCE(p_dtmodified, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
