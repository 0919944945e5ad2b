-- Cache-refresh signals (BbPersistenceManager signals, CacheTokenUtil, CacheTokenCleanupTask): each
-- touch of a cache key adds a row; the newest last_modified of a key is its signal time, and the
-- cleanup task deletes the older rows of a key.
CREATE TABLE cache_tokens (
  cache_key      VARCHAR(255) NOT NULL,
  last_modified  TIMESTAMP NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX cache_tokens_key_ix ON cache_tokens (cache_key, last_modified);

-- Touches a cache key ("{call touch_cache(?, ?)}" of BbPersistenceManager.TouchSignalQuery) and
-- returns the time it stored.
CREATE OR REPLACE FUNCTION touch_cache(p_cache_key VARCHAR, OUT p_last_modified TIMESTAMP)
AS $$
BEGIN
  INSERT INTO cache_tokens (cache_key, last_modified) VALUES (p_cache_key, clock_timestamp())
  RETURNING last_modified INTO p_last_modified;
END;
$$ LANGUAGE plpgsql;
