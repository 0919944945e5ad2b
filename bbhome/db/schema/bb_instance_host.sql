-- Host names of the virtual installations, read by VirtualHostDbLoaderImpl and written by
-- VirtualHostDbPersisterImpl. Needs bb_instance.
CREATE TABLE bb_instance_host (
  pk1             SERIAL PRIMARY KEY,
  bb_instance_pk1 INTEGER NOT NULL REFERENCES bb_instance (pk1),
  hostname        VARCHAR(255) NOT NULL UNIQUE,
  online_ind      CHAR(1) NOT NULL DEFAULT 'Y',
  default_ind     CHAR(1) NOT NULL DEFAULT 'N'
);

-- The default host of the default installation.
INSERT INTO bb_instance_host (bb_instance_pk1, hostname, online_ind, default_ind)
SELECT pk1, 'localhost', 'Y', 'Y' FROM bb_instance WHERE bbuid = 'bb_bb60';
