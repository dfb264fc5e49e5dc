#!/bin/bash
# Runs the game in MicroEmulator's 208x208 window.
#   ./start.sh            a phone
#   ./start.sh radio      BlueCove's Bluetooth emulator server on this machine, port 8090
#   ./start.sh phone DIR  a phone whose Bluetooth radio is that server; DIR holds its saves
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
BT="-Djava.rmi.server.hostname=localhost -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090"
case "$1" in
radio) exec java $BT -Dbluecove.emulator.properties=bluecove.emulator.properties -cp "$CP" com.intel.bluetooth.emu.EmuServer --port 8090 ;;
phone) exec java $BT -Dbluecove.stack=emulator -Duser.home="$2" -cp "$CP" org.microemu.app.Main --resizableDevice 208 208 com.norbetor.imi.App ;;
*) exec java -cp "$CP" org.microemu.app.Main --resizableDevice 208 208 com.norbetor.imi.App ;;
esac
