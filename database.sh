#!/usr/bin/env bash
# Brings up the MariaDB that config.yml names: installs it when missing, starts it without
# systemd when it is not running, and creates the nanotime database and its user.
set -eu
if ! command -v mysqld_safe >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mysqld_safe >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS nanotime;
    CREATE USER IF NOT EXISTS 'nanotime'@'localhost' IDENTIFIED BY 'nanotime';
    CREATE USER IF NOT EXISTS 'nanotime'@'127.0.0.1' IDENTIFIED BY 'nanotime';
    GRANT ALL ON nanotime.* TO 'nanotime'@'localhost', 'nanotime'@'127.0.0.1';"
