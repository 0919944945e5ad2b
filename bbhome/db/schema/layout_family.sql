-- The module layout family of each portal tab, mapped by blackboard.portal.data.LayoutFamily
-- (LayoutFamilyDAO.loadByTabId).
CREATE SEQUENCE IF NOT EXISTS layout_family_seq;
CREATE TABLE layout_family (
  pk1      INTEGER PRIMARY KEY DEFAULT nextval('layout_family_seq'),
  tab_pk1  INTEGER NOT NULL UNIQUE
);
