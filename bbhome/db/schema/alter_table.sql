-- Alters a table, called by the schema updater (PostgreSQLSchema.getAlterTableSQL:
-- "SELECT alter_table('<table>', '<change>')"), e.g. alter_table('t', 'ADD CONSTRAINT t_pk PRIMARY KEY (pk1)').
CREATE OR REPLACE FUNCTION alter_table(p_table_name VARCHAR, p_change VARCHAR)
RETURNS VOID
AS $$
BEGIN
  EXECUTE format('ALTER TABLE %I %s', p_table_name, p_change);
END;
$$ LANGUAGE plpgsql;
