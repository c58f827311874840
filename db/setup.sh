#!/usr/bin/env bash
# Prepares the local MariaDB that the demo app and the tests use: installs Debian's mariadb-server
# when it is missing, starts it on localhost, creates the database "nga" and the user "nga"
# (password "nga") and loads the demo schema. Run as root; running it again is harmless.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null
	for i in $(seq 1 30); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS nga;
CREATE USER IF NOT EXISTS 'nga'@'localhost' IDENTIFIED BY 'nga';
GRANT ALL PRIVILEGES ON nga.* TO 'nga'@'localhost';
SQL
mariadb nga < 002_nga/src/main/sql/demo.sql
echo "MariaDB is ready: jdbc:mariadb://localhost:3306/nga (user nga)"
