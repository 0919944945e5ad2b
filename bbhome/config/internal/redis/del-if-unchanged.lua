-- Deletes KEYS[1] only while it still holds ARGV[1] (a serialized value). Returns 1 when deleted,
-- 0 when the value had changed. Used by RedisServiceImpl.delIfUnchanged.
if redis.call('GET', KEYS[1]) == ARGV[1] then
  return redis.call('DEL', KEYS[1])
end
return 0
