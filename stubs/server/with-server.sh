#!/bin/sh
# Runs a command with the stand-in server (server.py) up, then stops it by its process id and exits
# with the command's status. Usage: stubs/server/with-server.sh mvn -B test
# Makes target/stub-server/truststore.p12 (password changeit) from the server's certificate.
here=$(cd "$(dirname "$0")" && pwd)
dir=$(cd "$here/../.." && pwd)/target/stub-server
mkdir -p "$dir"
# Exits 0 when something listens on 127.0.0.1:443, or (with "answer") when this server's HTTPS answers.
probe() {
    python3 -c "
import socket, ssl, sys
with socket.create_connection(('127.0.0.1', 443), 2) as s:
    if sys.argv[1] == 'answer':
        with ssl.create_default_context(cafile=sys.argv[2]).wrap_socket(s, server_hostname='api.ticketsapp.example') as t:
            t.sendall(b'GET /v1/version/android HTTP/1.0\r\n\r\n')
            assert t.recv(64).startswith(b'HTTP/1.0 200')
" "$1" "$dir/cert.pem" 2>/dev/null
}
if probe listen; then
    echo "Something already listens on 127.0.0.1:443; stop it first" >&2
    exit 1
fi
python3 "$here/server.py" "$dir" 2>>"$dir/server.log" &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
trap 'exit 130' INT TERM
tries=0
until probe answer; do
    tries=$((tries + 1))
    if [ $tries -ge 100 ] || ! kill -0 $pid 2>/dev/null; then
        echo "The stand-in server did not answer; see $dir/server.log" >&2
        exit 1
    fi
    sleep 0.2
done
if [ ! "$dir/truststore.p12" -nt "$dir/cert.pem" ]; then
    rm -f "$dir/truststore.p12"
    keytool -importcert -noprompt -alias stub-server -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
fi
"$@"
status=$?
kill $pid
wait $pid 2>/dev/null
trap - EXIT
exit $status
