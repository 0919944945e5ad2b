-- Messages of the activity purge and stats-sync jobs (blackboard.platform.tracking.PurgeSyncLogManager,
-- written by PurgeAccumulatorUtil); job_type is SYNC or PURGE.
CREATE TABLE purge_sync_log (
  pk1        BIGSERIAL PRIMARY KEY,
  job_type   VARCHAR(10) NOT NULL,
  message    VARCHAR(4000),
  dtcreated  TIMESTAMP NOT NULL DEFAULT now()
);
