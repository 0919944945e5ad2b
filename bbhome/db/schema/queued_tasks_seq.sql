-- The key sequence that InsertQuery takes new queued_tasks keys from ("<table>_seq", as
-- QueueTaskDbPersisterImpl inserts them); the table's own default uses it too, so both agree.
CREATE SEQUENCE IF NOT EXISTS queued_tasks_seq OWNED BY queued_tasks.pk1;
SELECT setval('queued_tasks_seq', GREATEST((SELECT coalesce(max(pk1), 0) FROM queued_tasks), 1));
ALTER TABLE queued_tasks ALTER COLUMN pk1 SET DEFAULT nextval('queued_tasks_seq');
