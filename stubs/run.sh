#!/usr/bin/env bash
# Stand-in for S3: installs and starts s3rver on 127.0.0.1:4568 with bucket tier-test, runs the
# given command from the project's root, then stops the stand-in. Logs are in stubs/.data/.
set -u
cd "$(dirname "$0")"
npm install --no-audit --no-fund >/dev/null || exit 1
mkdir -p .data/s3
node_modules/.bin/s3rver -a 127.0.0.1 -d .data/s3 --configure-bucket tier-test >.data/s3rver.log 2>&1 &
pids=$!
trap 'kill $pids' EXIT
for port in 4568; do
    for i in {1..100}; do (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
cd .. && "$@"
