#!/usr/bin/env bash
# Starts a private MariaDB on 127.0.0.1:3306 (data in .mariadb/) unless it already runs, and creates
# the database, user and bot table that the default config.properties names.
set -e
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin"
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server openssl >/dev/null
fi
dir="$PWD/.mariadb"
if ! mariadb-admin --socket="$dir/sock" ping >/dev/null 2>&1; then
    [ -d "$dir/data" ] || mariadb-install-db --user=root --datadir="$dir/data" >/dev/null 2>&1
    # A self-signed certificate, so that connections can be encrypted (db.use-ssl).
    [ -f "$dir/key.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" >/dev/null 2>&1
    mariadbd --user=root --datadir="$dir/data" --socket="$dir/sock" --pid-file="$dir/pid" \
        --bind-address=127.0.0.1 --port=3306 --log-error="$dir/error.log" \
        --ssl-cert="$dir/cert.pem" --ssl-key="$dir/key.pem" >/dev/null 2>&1 &
    for _ in $(seq 60); do mariadb-admin --socket="$dir/sock" ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb --socket="$dir/sock" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS fpp;
CREATE USER IF NOT EXISTS 'fpp'@'localhost' IDENTIFIED BY 'fpp';
CREATE USER IF NOT EXISTS 'fpp'@'%' IDENTIFIED BY 'fpp';
GRANT ALL ON fpp.* TO 'fpp'@'localhost', 'fpp'@'%';
SQL
mariadb --socket="$dir/sock" -uroot fpp < stubs/bots.sql
