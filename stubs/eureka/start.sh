#!/usr/bin/env bash
# Not part of the program: builds and starts the real Eureka server (stubs/eureka) on
# 127.0.0.1:8761 in the background; log and pid in stubs/eureka/target/. stop.sh stops it.
set -euo pipefail
cd "$(dirname "$0")"
if [[ -f target/eureka.pid ]] && kill -0 "$(cat target/eureka.pid)" 2>/dev/null; then
	exit 0
fi
mvn -B -q package -DskipTests
java -Xmx256m -jar target/eureka-local-1.0.0.jar >target/eureka.log 2>&1 &
echo $! >target/eureka.pid
for _ in $(seq 120); do
	if curl -sf http://127.0.0.1:8761/eureka/apps >/dev/null; then
		echo "eureka started: http://127.0.0.1:8761/"
		exit 0
	fi
	sleep 1
done
cat target/eureka.log >&2
exit 1
