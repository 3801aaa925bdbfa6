#!/bin/bash
# Builds bsFinder and runs all its tests; run as root. The tests run inside the network
# namespace bsf-app against the board stand-in in bsf-board (stubs/netns.sh), on an Xvfb
# display; at the end the stand-in, Xvfb and both namespaces are taken down again.
set -u
cd "$(dirname "$0")"
. stubs/boards.conf

run=$(mktemp -d /tmp/bsfinder-test.XXXXXX)
stub_pid=
xvfb_pid=
cleanup() {
    [ -n "$stub_pid" ] && kill "$stub_pid" 2>/dev/null
    [ -n "$xvfb_pid" ] && kill "$xvfb_pid" 2>/dev/null
    [ -f "$run/dbus.pid" ] && kill "$(cat "$run/dbus.pid")" 2>/dev/null
    wait 2>/dev/null
    stubs/netns.sh down >/dev/null
    rm -rf "$run"
}
trap cleanup EXIT

mvn -B -q -DskipTests install || exit 1
stubs/netns.sh up || exit 1

ip netns exec bsf-board java -jar stubs/board/target/board-stub-jar-with-dependencies.jar --images "$run/images" \
    "$BOARD_TM4" "$BOARD_LM3" > "$run/boards.log" 2>&1 &
stub_pid=$!
for i in $(seq 1 100); do
    grep -qx ready "$run/boards.log" && break
    sleep 0.2
done
grep -qx ready "$run/boards.log" || { cat "$run/boards.log"; exit 1; }

n=77
while [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ]; do
    n=$((n + 1))
done
ip netns exec bsf-app Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp > "$run/xvfb.log" 2>&1 &
xvfb_pid=$!
for i in $(seq 1 50); do
    [ -e /tmp/.X11-unix/X$n ] && break
    sleep 0.2
done

. stubs/desktop.sh "$run"

DISPLAY=:$n BSF_BOARD_LOG="$run/boards.log" BSF_BROWSER_LOG="$run/browser.log" mvn -B test -Dbsf.prefs="$run/prefs" "$@"
rc=$?
if [ $rc -ne 0 ]; then
    echo "--- what the board stand-in printed"
    grep -v "credentials refused" "$run/boards.log" | tail -n 150
fi
exit $rc
