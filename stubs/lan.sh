#!/bin/bash
# Stand-in for a small LAN with one AZBox on it, so that Search has a network of the project's own to scan.
#
# Makes two network namespaces joined by a veth pair: the box's, with an AZBox hardware address (00:02:14:...)
# and the AZBox stand-in (stubs/AzBox.java) listening on port 23, and the program's, on the same /24, where the
# given command runs. Both are removed when the command ends. Needs root, iproute2 and net-tools (arp).
#
#   stubs/lan.sh COMMAND [ARGS...]        e.g. stubs/lan.sh java -jar target/zenvolix.jar
#   AZBOX="mode=rescue usb=120M" stubs/lan.sh ...      passes settings on to the stand-in
# The command sees the box's address in LAN_BOX.
set -u
net=10.23.0
export LAN_BOX=$net.23
lan=zenvolix-lan-$$
box=zenvolix-box-$$
pid=
cleanup() {
	[ -n "$pid" ] && kill "$pid" 2>/dev/null && wait "$pid" 2>/dev/null
	ip netns del "$lan" 2>/dev/null
	ip netns del "$box" 2>/dev/null
}
trap cleanup EXIT
set -e
ip netns add "$lan"
ip netns add "$box"
ip link add zl$$ netns "$lan" type veth peer name zb$$ netns "$box"
ip -n "$box" link set zb$$ address 00:02:14:23:00:17
ip -n "$lan" addr add $net.10/24 dev zl$$
ip -n "$box" addr add $LAN_BOX/24 dev zb$$
for ns in "$lan" "$box"; do
	ip -n "$ns" link set lo up
done
ip -n "$lan" link set zl$$ up
ip -n "$box" link set zb$$ up
ip netns exec "$box" java "$(dirname "$0")/AzBox.java" ip=$LAN_BOX ${AZBOX:-} &
pid=$!
for i in $(seq 150); do
	ip netns exec "$box" ss -ltn | grep -Eq "$LAN_BOX]?:23" && break
	sleep 0.2
done
set +e
ip netns exec "$lan" "$@"
