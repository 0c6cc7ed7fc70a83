#!/bin/bash
# 启动 glacier2router 和替身推送服务端; 之后每输入一行 "basecode 消息" 就推送给该 basecode 的客户端.
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
bash stubs/router.sh &
trap 'kill $!' EXIT
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stub.PushServer stubs/pushserver.properties
