#!/bin/bash
# 启动真正的 glacier2router (在替身推送服务端前面). 在项目根目录运行.
cd "$(dirname "$0")/.."
mkdir -p target/ssl
[ -f target/ssl/cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=127.0.0.1 \
	-keyout target/ssl/key.pem -out target/ssl/cert.pem 2>/dev/null
exec glacier2router --Ice.Config=stubs/glacier2router.config
