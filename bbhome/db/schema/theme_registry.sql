-- Settings of a theme as key and value (e.g. UltraUI.primaryColor), mapped by
-- blackboard.data.registry.ThemeRegistryEntry (ThemeRegistryEntryDAO, ThemeRegistryEntryManagerImpl).
-- theme_pk1 refers to the theme; one value per key and theme.
CREATE SEQUENCE IF NOT EXISTS theme_registry_seq;
CREATE TABLE theme_registry (
  pk1             BIGINT PRIMARY KEY DEFAULT nextval('theme_registry_seq'),
  registry_key    VARCHAR(255) NOT NULL,
  registry_value  VARCHAR(4000),
  theme_pk1       BIGINT NOT NULL,
  UNIQUE (theme_pk1, registry_key)
);
