DROP VIEW IF EXISTS tst_schema_upd_v;
