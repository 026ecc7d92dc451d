#!/bin/bash
# Starts the stand-in for the game's server (GameServer.java) in its own network namespace, since
# the app binds UDP 46493 and 46494 on every local address and sends to the same ports on the
# server. Host side 10.46.49.1, server 10.46.49.2 (game-server.example in ./hosts). Run as root.
# Does nothing when this checkout's server already answers. Stop: ip netns pids helisrv | xargs kill
set -e
dir=$(cd "$(dirname "$0")" && pwd)
ns=helisrv
log=/tmp/helisrv.log
mine() {
	curl -sf -m 2 -o /dev/null http://10.46.49.2:8080/status.txt &&
		ip netns pids "$ns" | xargs -r ps -o args= -p | grep -qF "$dir/status.txt"
}
if mine; then echo "game server already running"; exit 0; fi
ip netns list | grep -qw "$ns" || ip netns add "$ns"
ip link show helih >/dev/null 2>&1 || ip link add helih type veth peer name helin netns "$ns"
ip addr replace 10.46.49.1/30 dev helih
ip -n "$ns" addr replace 10.46.49.2/30 dev helin
ip link set helih up
ip -n "$ns" link set helin up
ip -n "$ns" link set lo up
ip netns pids "$ns" | xargs -r kill 2>/dev/null || true
setsid ip netns exec "$ns" java "$dir/GameServer.java" 10.46.49.2 "$dir/status.txt" >"$log" 2>&1 </dev/null &
for i in $(seq 60); do
	if mine; then echo "game server up (log $log)"; exit 0; fi
	sleep 0.5
done
echo "game server did not start, see $log" >&2
exit 1
