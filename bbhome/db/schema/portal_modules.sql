-- Portal modules (blackboard.portal.data.Module, mapped by blackboard.portal.persist.impl.ModuleDbMap,
-- ModuleDbLoaderImpl) and portal tabs (blackboard.data.navigation.Tab, mapped by its annotations,
-- TabDAO). The GDPR export of a user's activity names the modules and tabs the user opened.
CREATE TABLE portal_modules (
  pk1            SERIAL PRIMARY KEY,
  title          VARCHAR(255),
  description    VARCHAR(4000),
  ext_ref        VARCHAR(255),
  module_type    VARCHAR(50),
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE SEQUENCE IF NOT EXISTS tab_seq;
CREATE TABLE tab (
  pk1                     INTEGER PRIMARY KEY DEFAULT nextval('tab_seq'),
  label                   VARCHAR(255),
  navigation_item_handle  VARCHAR(255),
  tab_type                VARCHAR(50),
  position                INTEGER NOT NULL DEFAULT 0,
  enabled_ind             CHAR(1) NOT NULL DEFAULT 'Y'
);

-- Create procedure of tab, called by InsertProcedureQuery when TabDAO saves a new Tab: the key as
-- output, then the columns in map order.
CREATE OR REPLACE FUNCTION tab_cr(OUT p_pk1 BIGINT, p_label VARCHAR, p_navigation_item_handle VARCHAR,
                                  p_tab_type VARCHAR, p_position INTEGER, p_enabled_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO tab (label, navigation_item_handle, tab_type, position, enabled_ind)
  VALUES (p_label, p_navigation_item_handle, p_tab_type, COALESCE(p_position, 0), COALESCE(p_enabled_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
