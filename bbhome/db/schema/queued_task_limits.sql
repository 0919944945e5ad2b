-- How many tasks of a type may run at once, read and written by
-- blackboard.platform.queue.persist.QueueTaskLimitsDAO.
CREATE TABLE queued_task_limits (
  task_type           VARCHAR(255) PRIMARY KEY,
  global_concurrency  INTEGER NOT NULL
);
