#!/usr/bin/env bash
# Not part of the program: stops the RocketMQ broker and name server that start.sh started.
cd "$(dirname "$0")/run" 2>/dev/null || exit 0
for name in broker namesrv; do
	if [[ -f $name.pid ]]; then
		pid=$(cat $name.pid)
		kill "$pid" 2>/dev/null
		for _ in $(seq 30); do
			kill -0 "$pid" 2>/dev/null || break
			sleep 1
		done
		kill -9 "$pid" 2>/dev/null
		rm -f $name.pid
	fi
done
exit 0
