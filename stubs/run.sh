#!/usr/bin/env bash
# Starts the program against MariaDB (127.0.0.1:3306) with its two outside services on this machine:
# the SMS gateway stand-in (stubs/sms, port 8089) and GreenMail's standalone SMTP server (port 3025,
# its API on port 8025 shows the mails). Ctrl-C stops all three.
set -e
cd "$(dirname "$0")/.."
greenmail=2.1.13
mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$greenmail -DoutputDirectory=target/greenmail
java stubs/sms/SmsGateway.java 8089 &
sms=$!
java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
    -jar target/greenmail/greenmail-standalone-$greenmail.jar &
mail=$!
trap 'kill $sms $mail' EXIT
mvn -q -B spring-boot:run
