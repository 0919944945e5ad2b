-- Entry points of the navigation (blackboard.data.navigation.NavigationItem, mapped by NavigationItemDbMap;
-- read by NavigationItemDbLoaderImpl, written by NavigationItemDbPersisterImpl through navigation_item_cr).
CREATE SEQUENCE IF NOT EXISTS navigation_item_seq;
CREATE TABLE navigation_item (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('navigation_item_seq'),
  internal_handle  VARCHAR(255) NOT NULL UNIQUE,
  label            VARCHAR(255),
  description      VARCHAR(1000),
  href             VARCHAR(1024),
  family           VARCHAR(255),
  subgroup         VARCHAR(255),
  application      VARCHAR(255),
  enabled_ind      CHAR(1) NOT NULL DEFAULT 'Y',
  visible_ind      CHAR(1) NOT NULL DEFAULT 'Y',
  entitlement_uid  VARCHAR(255),
  launch_ind       CHAR(1) NOT NULL DEFAULT 'N',
  component_type   VARCHAR(20) NOT NULL DEFAULT 'MENU_ITEM',
  navigation_type  VARCHAR(20) NOT NULL DEFAULT 'SYSTEM'
);
CREATE INDEX navigation_item_family_ie ON navigation_item (family);

-- Create procedure called by InsertProcedureQuery (parameters in the map's order).
CREATE OR REPLACE FUNCTION navigation_item_cr(OUT p_pk1 BIGINT, p_internal_handle VARCHAR, p_label VARCHAR,
    p_description VARCHAR, p_href VARCHAR, p_family VARCHAR, p_subgroup VARCHAR, p_application VARCHAR,
    p_enabled_ind VARCHAR, p_visible_ind VARCHAR, p_entitlement_uid VARCHAR, p_launch_ind VARCHAR,
    p_component_type VARCHAR, p_navigation_type VARCHAR)
AS $$
BEGIN
  INSERT INTO navigation_item (internal_handle, label, description, href, family, subgroup, application,
                               enabled_ind, visible_ind, entitlement_uid, launch_ind, component_type,
                               navigation_type)
  VALUES (p_internal_handle, p_label, p_description, p_href, p_family, p_subgroup, p_application,
          COALESCE(p_enabled_ind, 'Y'), COALESCE(p_visible_ind, 'Y'), p_entitlement_uid,
          COALESCE(p_launch_ind, 'N'), COALESCE(p_component_type, 'MENU_ITEM'),
          COALESCE(p_navigation_type, 'SYSTEM'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
