CREATE OR REPLACE VIEW tst_schema_upd_v AS SELECT code, title FROM tst_schema_upd WHERE rank_no > 0
