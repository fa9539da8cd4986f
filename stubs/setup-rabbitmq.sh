#!/bin/bash
# 安装并配置 RabbitMQ：启用 http 鉴权后端，指向本机的鉴权服务桩（端口取自 auth-stub.properties）
set -e
port=$(sed -n 's/^port=//p' "$(dirname "$0")/auth-stub.properties")
command -v rabbitmq-server >/dev/null || { apt-get update && apt-get install -y rabbitmq-server; }
changed=
grep -qs rabbitmq_auth_backend_http /etc/rabbitmq/enabled_plugins || { rabbitmq-plugins enable --offline rabbitmq_auth_backend_http; changed=1; }
conf="auth_backends.1 = internal
auth_backends.2 = http
auth_http.user_path = http://127.0.0.1:$port/auth/user
auth_http.vhost_path = http://127.0.0.1:$port/auth/vhost
auth_http.resource_path = http://127.0.0.1:$port/auth/resource
auth_http.topic_path = http://127.0.0.1:$port/auth/topic"
file=/etc/rabbitmq/conf.d/50-auth-stub.conf
mkdir -p /etc/rabbitmq/conf.d
[ "$(cat $file 2>/dev/null)" = "$conf" ] || { echo "$conf" > $file; changed=1; }
if [ -n "$changed" ] || ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmqctl stop >/dev/null 2>&1 || true
    rabbitmq-server -detached
fi
# 节点登记前 await_startup 会立即失败，故重试
for i in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && exit 0; sleep 1; done
exit 1
