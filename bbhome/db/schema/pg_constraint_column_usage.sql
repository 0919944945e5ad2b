-- The columns of each constraint of the current schema, read from the catalog
-- (blackboard.db.schema.impl.PostgreSQLSchema reads check constraints through it, in place of the
-- slower information_schema.constraint_column_usage).
CREATE OR REPLACE VIEW pg_constraint_column_usage AS
SELECT n.nspname   AS table_schema,
       c.relname   AS table_name,
       a.attname   AS column_name,
       con.conname AS constraint_name
FROM pg_constraint con
JOIN pg_class c ON c.oid = con.conrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (con.conkey)
WHERE n.nspname = current_schema();
