-- Create procedure of theme_registry, called by InsertProcedureQuery ("{call theme_registry_cr(...)}")
-- when ThemeRegistryEntryDAO persists a new entry: the key as output, then the insert columns of
-- ThemeRegistryEntry in map order.
CREATE OR REPLACE FUNCTION theme_registry_cr(OUT p_pk1 BIGINT, p_registry_key VARCHAR,
                                             p_registry_value VARCHAR, p_theme_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO theme_registry (registry_key, registry_value, theme_pk1)
  VALUES (p_registry_key, p_registry_value, p_theme_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
