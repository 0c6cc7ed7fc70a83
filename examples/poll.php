<?php
// 例子: 通过 PHP/Java Bridge 调用 JavaBridgeRunCall, 订阅一个 basecode 并轮询消息.
// 用法: php -d allow_url_include=1 examples/poll.php TAGS BASECODE [秒数, 默认60] [桥端口, 默认8087]
if ($argc < 3) {
    exit("用法: php -d allow_url_include=1 examples/poll.php TAGS BASECODE [秒数] [端口]\n");
}
$port = isset($argv[4]) ? $argv[4] : 8087;
require_once("http://127.0.0.1:$port/JavaBridge/java/Java.inc");

$call = new Java("com.quarania.JavaBridgeRunCall");
$call->init($argv[1], $argv[2]);
$end = time() + (isset($argv[3]) ? (int) $argv[3] : 60);
while (time() < $end) {
    $msg = java_values($call->getMessage());
    if ($msg === null) {
        usleep(200000);
        continue;
    }
    echo $msg, "\n";
}
