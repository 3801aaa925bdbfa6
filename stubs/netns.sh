#!/bin/bash
# Private network for bsFinder and the relay-board stand-in (run as root):
#   bsf-app    the program's namespace, 198.18.77.1/24 on veth bsf-app0
#   bsf-board  the boards' namespace, 198.18.77.2 to .9 (/24) on veth bsf-board0
# joined only by that veth pair; nothing joins them to the machine's own network.
# Each side has a default route over the veth, so that 255.255.255.255 leaves through it.
#   stubs/netns.sh up     create (again) what is missing; running it twice is fine
#   stubs/netns.sh down   end what still runs in the two namespaces and remove them
set -eu

APP_NS=bsf-app
BOARD_NS=bsf-board
APP_IF=bsf-app0
BOARD_IF=bsf-board0
APP_ADDR=198.18.77.1/24
BOARD_ADDRS="2 3 4 5 6 7 8 9"

has_ns() {
    ip netns list | awk '{print $1}' | grep -qx "$1"
}

up() {
    has_ns $APP_NS || ip netns add $APP_NS
    has_ns $BOARD_NS || ip netns add $BOARD_NS
    # The pair is made inside bsf-app and its peer moved straight into bsf-board,
    # so no interface ever shows up in the machine's own namespace.
    if ! ip -n $APP_NS link show $APP_IF >/dev/null 2>&1; then
        ip -n $BOARD_NS link del $BOARD_IF 2>/dev/null || true
        ip -n $APP_NS link add $APP_IF type veth peer name $BOARD_IF netns $BOARD_NS
    fi
    ip -n $APP_NS link set lo up
    ip -n $BOARD_NS link set lo up
    # brd + : the program skips interface addresses without a broadcast address
    ip -n $APP_NS addr replace $APP_ADDR brd + dev $APP_IF
    for n in $BOARD_ADDRS; do
        ip -n $BOARD_NS addr replace 198.18.77.$n/24 brd + dev $BOARD_IF
    done
    ip -n $APP_NS link set $APP_IF up
    ip -n $BOARD_NS link set $BOARD_IF up
    ip -n $APP_NS route replace default dev $APP_IF
    ip -n $BOARD_NS route replace default dev $BOARD_IF src 198.18.77.2
    echo "network up: $APP_NS 198.18.77.1, $BOARD_NS 198.18.77.2-9"
}

down() {
    for ns in $APP_NS $BOARD_NS; do
        if has_ns $ns; then
            pids=$(ip netns pids $ns)
            if [ -n "$pids" ]; then
                echo "ending processes in $ns: $pids"
                kill $pids 2>/dev/null || true
                sleep 1
                pids=$(ip netns pids $ns)
                [ -z "$pids" ] || kill -9 $pids 2>/dev/null || true
            fi
            ip netns del $ns
        fi
    done
    echo "network down"
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
