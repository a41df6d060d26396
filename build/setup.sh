#!/bin/bash
# Machine setup for building, testing and starting the app here: Debian packages, the host names the
# app calls pointed at this machine, a self-signed certificate for the https hosts and the broker, and
# mosquitto as the MQTT broker over TLS (127.0.0.1:80, the user and password MqttManager names). Safe
# to run again.
set -e
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mosquitto >/dev/null || need+=(mosquitto)
command -v unzip >/dev/null || need+=(unzip)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

# The app's hosts, all on this machine.
hosts="app.livehost.example live.livehost.example lb.livehost.example rtc.livehost.example mqtt.livehost.example mqtt.broker.example"
grep -q "mqtt.broker.example" /etc/hosts || echo "127.0.0.1 $hosts" >> /etc/hosts
# The web pages' host listens on port 443 beside the API, so it gets its own loopback address.
grep -q "app.liveshow.example" /etc/hosts || echo "127.0.0.2 app.liveshow.example pic.liveshow.example" >> /etc/hosts

# TLS for the https hosts and the broker: the replacement server's key (and mosquitto's copy in
# PEM), and a trust store the test JVM is given.
if [ ! -f .tls/server.key ]; then
    mkdir -p .tls && rm -f .tls/*
    keytool -genkeypair -alias livehost -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -dname CN=app.livehost.example -keystore .tls/server.p12 -storepass changeit \
        -ext SAN=dns:app.livehost.example,dns:live.livehost.example,dns:lb.livehost.example,dns:app.liveshow.example,dns:mqtt.broker.example,ip:127.0.0.1 >/dev/null 2>&1
    keytool -exportcert -alias livehost -keystore .tls/server.p12 -storepass changeit -file .tls/livehost.crt >/dev/null 2>&1
    keytool -importcert -noprompt -alias livehost -file .tls/livehost.crt -storetype PKCS12 \
        -keystore .tls/truststore.p12 -storepass changeit >/dev/null 2>&1
    openssl pkcs12 -in .tls/server.p12 -passin pass:changeit -nokeys -out .tls/server.crt
    openssl pkcs12 -in .tls/server.p12 -passin pass:changeit -nocerts -nodes -out .tls/server.key
fi

# MQTT broker, over TLS.
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
    mkdir -p .mqtt
    mosquitto_passwd -c -b .mqtt/passwd MQTT_USERNAME MQTT_PASSWORD
    chmod 644 .mqtt/passwd
    printf 'user root\nlistener 80 127.0.0.1\ncertfile %s\nkeyfile %s\nallow_anonymous false\npassword_file %s\n' \
        "$PWD/.tls/server.crt" "$PWD/.tls/server.key" "$PWD/.mqtt/passwd" > .mqtt/mosquitto.conf
    mosquitto -c .mqtt/mosquitto.conf -d
    for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.1; done
fi
