-- Statistics tables of the content system that PurgeAccumulatorUtil purges with activity_accumulator
-- (its STATS_TABLE enum): rows older than the cut-off go, batch by batch of pk1.
CREATE TABLE cms_file_access (
  pk1        BIGSERIAL PRIMARY KEY,
  user_pk1   BIGINT,
  file_path  VARCHAR(1024),
  timestamp  TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE cms_file_operations (
  pk1        BIGSERIAL PRIMARY KEY,
  user_pk1   BIGINT,
  operation  VARCHAR(50),
  file_path  VARCHAR(1024),
  timestamp  TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE cms_metadata_changes (
  pk1        BIGSERIAL PRIMARY KEY,
  user_pk1   BIGINT,
  file_path  VARCHAR(1024),
  timestamp  TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE cms_perms_mods (
  pk1        BIGSERIAL PRIMARY KEY,
  user_pk1   BIGINT,
  file_path  VARCHAR(1024),
  timestamp  TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE cms_comments (
  pk1        BIGSERIAL PRIMARY KEY,
  user_pk1   BIGINT,
  file_path  VARCHAR(1024),
  timestamp  TIMESTAMP NOT NULL DEFAULT now()
);
