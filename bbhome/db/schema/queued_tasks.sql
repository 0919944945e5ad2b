-- Background tasks of the task queue, mapped by blackboard.platform.queue.persist.impl.QueueTaskDbMap
-- (QueueTaskDbLoaderImpl, QueueTaskDbPersisterImpl); run by blackboard.platform.queue.QueuedTaskManager.
-- users_pk1 and course_main_pk1 refer to users and course_main (no foreign keys, so that the files load
-- in any order).
CREATE TABLE queued_tasks (
  pk1                SERIAL PRIMARY KEY,
  dtcreated          TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified         TIMESTAMP NOT NULL DEFAULT now(),
  title              VARCHAR(255),
  task_type          VARCHAR(255) NOT NULL,
  concurrency_group  VARCHAR(255),
  status             VARCHAR(50) NOT NULL DEFAULT 'WAITING',
  users_pk1          INTEGER,
  entry_node         VARCHAR(255),
  process_node       VARCHAR(255),
  start_date         TIMESTAMP,
  end_date           TIMESTAMP,
  arguments          TEXT,
  results            TEXT,
  progress           INTEGER NOT NULL DEFAULT 0,
  course_main_pk1    INTEGER
);
CREATE INDEX queued_tasks_status_ix ON queued_tasks (status, task_type);
