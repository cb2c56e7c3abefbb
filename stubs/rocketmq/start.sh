#!/usr/bin/env bash
# Not part of the program: starts the real RocketMQ 4.9.7 name server (127.0.0.1:9876) and broker
# (127.0.0.1:10911) from Maven Central's packages (pom.xml beside this file), small store files,
# and creates topic ws_node. Data and logs go to stubs/rocketmq/run/; stop.sh stops both.
set -euo pipefail
cd "$(dirname "$0")"
export ROCKETMQ_HOME="$PWD"
run="$PWD/run"
mkdir -p "$run/store"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$run/classpath"
cp="$(cat "$run/classpath")"
opens="--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED"

cat > "$run/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
namesrvAddr=127.0.0.1:9876
listenPort=10911
storePathRootDir=$run/store
storePathCommitLog=$run/store/commitlog
mappedFileSizeCommitLog=16777216
mappedFileSizeConsumeQueue=600000
maxHashSlotNum=10000
maxIndexNum=40000
CONF

alive() { [[ -f "$run/$1.pid" ]] && kill -0 "$(cat "$run/$1.pid")" 2>/dev/null; }

# start <name> <success text> <main class> [args]
start() {
	local name=$1 ready=$2
	shift 2
	if alive "$name"; then
		return
	fi
	java -Xms128m -Xmx512m $opens -cp "$cp" "$@" >"$run/$name.log" 2>&1 &
	echo $! >"$run/$name.pid"
	for _ in $(seq 120); do
		grep -q "$ready" "$run/$name.log" && return
		alive "$name" || break
		sleep 1
	done
	cat "$run/$name.log" >&2
	echo "$name did not start" >&2
	exit 1
}

start namesrv "boot success" org.apache.rocketmq.namesrv.NamesrvStartup
start broker "boot success" org.apache.rocketmq.broker.BrokerStartup -c "$run/broker.conf"

for _ in $(seq 30); do
	if java $opens -cp "$cp" org.apache.rocketmq.tools.command.MQAdminStartup updateTopic \
		-n 127.0.0.1:9876 -c DefaultCluster -t ws_node >"$run/admin.log" 2>&1 \
		&& grep -q "create topic to" "$run/admin.log"; then
		echo "rocketmq started: name server 127.0.0.1:9876, topic ws_node"
		exit 0
	fi
	sleep 1
done
cat "$run/admin.log" >&2
exit 1
