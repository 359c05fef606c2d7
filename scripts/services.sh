#!/bin/bash
# Installs what is missing and starts (or stops) what the job server and its tests need, on this
# machine: MariaDB, memcached, an FTP server, s3rver and the stand-in program of stubs/.
# Idempotent: a service that already answers is left as it is.
set -e
cd "$(dirname "$0")/.."
base=/tmp/jobserver
mkdir -p $base/run $base/www $base/ftp $base/s3
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)

up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_up() { for i in $(seq 60); do up $1 && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }
need() { command -v $1 >/dev/null || missing="$missing $2"; }

start() {
  missing=""
  need mariadb mariadb-server; need memcached memcached; need convert imagemagick; need npm npm; need curl curl
  [ -e /usr/bin/convert ] || missing="$missing imagemagick"
  python3 -c "import pyftpdlib" 2>/dev/null || /usr/bin/python3 -c "import pyftpdlib" 2>/dev/null || missing="$missing python3-pyftpdlib"
  if [ -n "$missing" ]; then
    $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q $missing
  fi
  [ -x node_modules/.bin/s3rver ] || npm install --no-save --no-audit --no-fund s3rver@3.7.1 >/dev/null

  # MariaDB: database, user and schema
  if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
    ($SUDO mariadbd-safe >/dev/null 2>&1 &)
    for i in $(seq 60); do $SUDO mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
  fi
  $SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS jobserver CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'jobserver'@'localhost' IDENTIFIED BY 'jobserver';
    CREATE USER IF NOT EXISTS 'jobserver'@'127.0.0.1' IDENTIFIED BY 'jobserver';
    GRANT ALL ON jobserver.* TO 'jobserver'@'localhost'; GRANT ALL ON jobserver.* TO 'jobserver'@'127.0.0.1';"
  $SUDO mariadb jobserver < src/main/resources/schema.sql

  if ! up 11211; then
    nohup memcached -u nobody -l 127.0.0.1 -p 11211 >$base/run/memcached.log 2>&1 & echo $! > $base/run/memcached.pid
  fi
  if ! up 2121; then
    nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u jobserver -P jobserver -d $base/ftp -w \
      >$base/run/ftp.log 2>&1 & echo $! > $base/run/ftp.pid
  fi
  if ! up 4568; then
    nohup node_modules/.bin/s3rver -a 127.0.0.1 -p 4568 -d $base/s3 >$base/run/s3rver.log 2>&1 &
    echo $! > $base/run/s3rver.pid
  fi
  # the stand-in program runs from the build
  mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  if ! up 8090; then
    nohup java -cp "target/classes:$(cat target/classpath.txt)" standin.StandInServer \
      >$base/run/standin.log 2>&1 & echo $! > $base/run/standin.pid
  fi
  for p in 3306 11211 2121 4568 8090; do wait_up $p; done
  covers
  echo "services up"
}

# The bucket the code uses (prefix + environment) with the default covers default/0.jpg .. default/<n>.jpg
covers() {
  key() { sed -n "s/^$1=//p" src/main/resources/config.properties | tr -d '\r'; }
  s3=http://127.0.0.1:4568/$(key cloud.jobServer.bucketOrContainer.prefix)$(key server.environment)
  curl -sfI -o /dev/null $s3 || curl -sf -o /dev/null -X PUT $s3
  mkdir -p $base/covers
  for n in $(seq 0 $(key images.defaultCover.article.maxNumber)); do
    curl -sfI -o /dev/null $s3/default/$n.jpg && continue
    /usr/bin/convert -size 640x400 "gradient:hsl($((n * 30)),60%,40%)-white" $base/covers/$n.jpg
    curl -sf -o /dev/null -X PUT -H "Content-Type: image/jpeg" --data-binary @$base/covers/$n.jpg $s3/default/$n.jpg
  done
}

stop() {
  for s in standin s3rver ftp memcached; do
    [ -f $base/run/$s.pid ] && kill $(cat $base/run/$s.pid) 2>/dev/null; rm -f $base/run/$s.pid
  done
  $SUDO mariadb-admin shutdown 2>/dev/null || true
  echo "services stopped"
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
