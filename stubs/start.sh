#!/bin/bash
# Starts bsFinder against two stand-in relay boards on the private network of netns.sh
# (run as root): the stand-in runs in namespace bsf-board, the program in bsf-app.
#   stubs/start.sh [bsFinder arguments, e.g. LOG2 FORCE LBCAST]
# Needs stubs/board/target/board-stub-jar-with-dependencies.jar (mvn -q -pl stubs/board package)
# and bsfinder/target/bsfinder-jar-with-dependencies.jar.
# The stand-in's output goes to this terminal and to $BSF_BOARD_LOG (default
# /tmp/bsf-board.log, emptied at each start); firmware images the boards receive go to
# $BSF_IMAGES (default /tmp/bsf-images). Without $DISPLAY an Xvfb is started (log
# /tmp/bsf-xvfb.log) with the desktop of stubs/desktop.sh: the addresses that bsFinder opens
# are noted in $BSF_BROWSER_LOG (default /tmp/bsf-browser.log). When the program ends, the
# stand-in (and that Xvfb and its bus) are ended; the network stays up (stubs/netns.sh down
# removes it).
#
# The boards:
#   board-tm4  TM4 series (type 1, id 0x0300), 198.18.77.2, MAC 00:1a:b6:00:00:02, 2.1.15,
#              HTTP user admin password tm4pass, SNMP public/private
#   board-lm3  LM3 series (type 1, id 0x0100), 198.18.77.3, MAC 00:1a:b6:00:00:03, 1.4.7,
#              HTTP user admin password lm3pass, SNMP public/private
set -u
cd "$(dirname "$0")/.."

STUB_JAR=stubs/board/target/board-stub-jar-with-dependencies.jar
APP_JAR=bsfinder/target/bsfinder-jar-with-dependencies.jar
LOG=${BSF_BOARD_LOG:-/tmp/bsf-board.log}
IMAGES=${BSF_IMAGES:-/tmp/bsf-images}
. stubs/boards.conf

for jar in "$STUB_JAR" "$APP_JAR"; do
    if [ ! -f "$jar" ]; then
        echo "start.sh: $PWD/$jar is missing; build it first (mvn -q package)" >&2
        exit 1
    fi
done

stub_pid=
xvfb_pid=
run=
cleanup() {
    if [ -n "$stub_pid" ]; then
        kill "$stub_pid" 2>/dev/null
        wait "$stub_pid" 2>/dev/null
    fi
    if [ -n "$xvfb_pid" ]; then
        kill "$xvfb_pid" 2>/dev/null
        wait "$xvfb_pid" 2>/dev/null
    fi
    if [ -n "$run" ]; then
        [ -f "$run/dbus.pid" ] && kill "$(cat "$run/dbus.pid")" 2>/dev/null
        rm -rf "$run"
    fi
}
trap cleanup EXIT
trap 'exit 130' INT TERM

stubs/netns.sh up || exit 1

# The stand-in, its output to the terminal and the log
: > "$LOG"
ip netns exec bsf-board java -jar "$STUB_JAR" --images "$IMAGES" "$BOARD_TM4" "$BOARD_LM3" \
    > >(tee -a "$LOG") 2>&1 &
stub_pid=$!
for i in $(seq 1 150); do
    grep -qx ready "$LOG" && break
    if ! kill -0 "$stub_pid" 2>/dev/null; then
        echo "start.sh: the board stand-in ended, see $LOG" >&2
        stub_pid=
        exit 1
    fi
    sleep 0.2
done
if ! grep -qx ready "$LOG"; then
    echo "start.sh: the board stand-in did not get ready, see $LOG" >&2
    exit 1
fi
echo "start.sh: boards ready, log $LOG"

# An X display for the program
if [ -z "${DISPLAY:-}" ]; then
    if ! command -v Xvfb >/dev/null; then
        echo "start.sh: DISPLAY is empty and Xvfb is missing (apt-get install -y xvfb)" >&2
        exit 1
    fi
    n=99
    while [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ]; do
        n=$((n + 1))
    done
    ip netns exec bsf-app Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp > /tmp/bsf-xvfb.log 2>&1 &
    xvfb_pid=$!
    for i in $(seq 1 50); do
        [ -e /tmp/.X11-unix/X$n ] && break
        sleep 0.2
    done
    export DISPLAY=:$n
    echo "start.sh: Xvfb on DISPLAY=$DISPLAY"
    run=$(mktemp -d /tmp/bsf-start.XXXXXX)
    . stubs/desktop.sh "$run"
fi

ip netns exec bsf-app java -jar "$APP_JAR" "$@"
rc=$?
echo "start.sh: bsFinder ended ($rc)"
exit $rc
