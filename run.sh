#!/usr/bin/env bash
# Starts the program: builds if needed, starts the account server stand-in on PORT (first
# argument, default 8180), writes target/mobidgets.jad pointing at it and opens the MicroEmulator
# window (under xvfb-run when there is no DISPLAY). Closing the emulator stops the server.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-8180}
if [ ! -f target/mobidgets.jar ] || [ ! -f target/classpath.txt ] \
   || [ -n "$(find pom.xml src/main stubs -newer target/mobidgets.jar -print -quit)" ]; then
  mvn -B -q -DskipTests package
fi
sed "s|@mainServer@|http://localhost:$PORT|" src/main/jad/mobidgets.jad > target/mobidgets.jad
java -Dserver.host=localhost -cp target/mobidgets-stubs.jar accountserver.AccountServer \
  "$PORT" stubs/accountserver/widgets target/accounts.txt &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
RUN=()
[ -n "${DISPLAY:-}" ] || RUN=(xvfb-run -a -s "-screen 0 1024x768x24")
"${RUN[@]}" java -Dpim.contacts="${CONTACTS:-stubs/contacts.txt}" -Dmicroedition.pim.version=1.0 \
  -cp "target/mobidgets-stubs.jar:$(cat target/classpath.txt)" org.microemu.app.Main --classpath target/mobidgets-stubs.jar \
  com.brimelia.engine.MobidgetsMain --appclasspath target/mobidgets.jar --propertiesjad target/mobidgets.jad
