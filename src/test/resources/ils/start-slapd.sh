#!/bin/sh
# Starts Debian's slapd on 127.0.0.1:PORT (default 26389) holding the entries of ils.ldif, for the
# ILS test. Does nothing when a directory already answers there.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${1:-26389}
DIR=${ILS_SLAPD_DIR:-/tmp/ils-slapd-$PORT}
URL=ldap://127.0.0.1:$PORT/
if ldapsearch -x -H $URL -b o=ils -s base >/dev/null 2>&1; then exit 0; fi
rm -rf "$DIR"; mkdir -p "$DIR/db"
sed "s|@HERE@|$HERE|; s|@DIR@|$DIR|g" "$HERE/slapd.conf" > "$DIR/slapd.conf"
slapadd -q -f "$DIR/slapd.conf" -l "$HERE/ils.ldif"
slapd -f "$DIR/slapd.conf" -h "$URL"
for i in 1 2 3 4 5 6 7 8 9 10; do
  ldapsearch -x -H $URL -b o=ils -s base >/dev/null 2>&1 && exit 0
  sleep 0.5
done
echo "slapd did not start on $URL" >&2; exit 1
