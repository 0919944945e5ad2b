-- Sets KEYS[1] to ARGV[2] only while it still holds ARGV[1] (both serialized values), with an
-- optional time to live of ARGV[3] seconds. Returns 1 when set, 0 when the value had changed.
-- Used by RedisServiceImpl.setIfUnchanged.
if redis.call('GET', KEYS[1]) == ARGV[1] then
  if ARGV[3] then
    redis.call('SET', KEYS[1], ARGV[2], 'EX', ARGV[3])
  else
    redis.call('SET', KEYS[1], ARGV[2])
  end
  return 1
end
return 0
