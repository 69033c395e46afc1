-- Captcha send pre-check. ARGV: account, client IP, period (s), capacity, cool time (s).
-- Returns 1 and records the send when the account has had no send within the cool time and both
-- the account and the IP have had fewer than capacity sends within the period; otherwise 0.
-- Every key it builds carries the {captcha_pre_check} hash tag, so in a cluster they share one
-- slot, the one on the node that the caller runs the script on.
local account, ip = ARGV[1], ARGV[2]
local period, capacity, coolTime = tonumber(ARGV[3]), tonumber(ARGV[4]), tonumber(ARGV[5])
local time = redis.call('TIME')
local now = tonumber(time[1]) * 1000000 + tonumber(time[2])

local coolKey = '{captcha_pre_check}:cool:' .. account
if redis.call('EXISTS', coolKey) == 1 then
    return 0
end

local counted = {'{captcha_pre_check}:account:' .. account, '{captcha_pre_check}:ip:' .. ip}
for _, key in ipairs(counted) do
    redis.call('ZREMRANGEBYSCORE', key, '-inf', now - period * 1000000)
    if redis.call('ZCARD', key) >= capacity then
        return 0
    end
end

for _, key in ipairs(counted) do
    redis.call('ZADD', key, now, now)
    redis.call('EXPIRE', key, period)
end
if coolTime > 0 then
    redis.call('SET', coolKey, 1, 'EX', coolTime)
end
return 1
