#!/usr/bin/env bash
# tools/run.sh test  : build and run every test
# tools/run.sh start : start the back-end stand-in and Redis, run the app from its launcher under Robolectric,
#                      print the activity it settles on and save target/screenshot.png
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
for p in aapt android-framework-res redis-server unzip python3; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y "${need[@]}"
fi
# Redis for the stand-in's feed (stubs/redis.conf); already running is fine
(echo > /dev/tcp/127.0.0.1/6391) 2>/dev/null || redis-server stubs/redis.conf
case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^Settled on|ERROR|FAIL' ;;
  *) echo "usage: tools/run.sh test|start" >&2; exit 2 ;;
esac
