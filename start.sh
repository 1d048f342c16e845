#!/bin/bash
# Starts the MIDlet in MicroEmulator 2.0.4 (see README.md).
# Usage: ./start.sh [PHONE_DIR]   (default run/phone1; each phone keeps its record stores and files there)
# MSISDN, IMSI, IMEI, PIM_FILE and SMS_CENTER (the server replacement's SMS centre) may be set in the environment to start a second phone.
set -e
cd "$(dirname "$0")"
PHONE=$(realpath -m "${1:-run/phone1}")
mkdir -p "$PHONE/.microemulator/filesystem/c/private" "$PHONE/.microemulator/filesystem/c/Images" "$PHONE/.microemulator/filesystem/e"
[ -f target/ssm-1.0.jar ] || mvn -B -q package -DskipTests
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
exec java -Duser.home="$PHONE" -Djdk.net.hosts.file=stubs/hosts \
  -DMSISDN="${MSISDN:-+15550001}" -DIMSI="${IMSI:-001010123456789}" -DIMEI="${IMEI:-350000000000001}" \
  -Dpim.file="${PIM_FILE:-stubs/pim-sample.vcf}" -Dsms.center="${SMS_CENTER:-127.0.0.1:5223}" \
  -Dfileconn.dir.private=file:///c/private/ -Dfileconn.dir.photos=file:///c/Images/ -Dfileconn.dir.memorycard=file:///e/ \
  -cp "target/ssm-1.0-stubs.jar:$(cat target/classpath.txt)" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --rms file --resizableDevice 240 320 \
  --appclasspath target/ssm-1.0.jar com.bridatix.app.SSM --propertiesjad src/main/jad/SSM.jad
