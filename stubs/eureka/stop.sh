#!/usr/bin/env bash
# Not part of the program: stops the Eureka server that start.sh started.
cd "$(dirname "$0")/target" 2>/dev/null || exit 0
[[ -f eureka.pid ]] && kill "$(cat eureka.pid)" 2>/dev/null
rm -f eureka.pid
exit 0
