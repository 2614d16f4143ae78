#!/usr/bin/env bash
# Stand-ins for S3 (s3rver, bucket tier-test) and Azure Block Blob (azurite-blob): installs and
# starts them on 127.0.0.1, runs the given command with AWS_ENDPOINT_URL_S3 set, then stops them.
set -u
cd "$(dirname "$0")"
npm install --no-audit --no-fund >/dev/null 2>&1 || exit 1
mkdir -p .data/s3
node_modules/.bin/s3rver -a 127.0.0.1 -d .data/s3 --configure-bucket tier-test >.data/s3rver.log 2>&1 &
pids=$!
node_modules/.bin/azurite-blob --inMemoryPersistence --skipApiVersionCheck --disableTelemetry >.data/azurite.log 2>&1 &
pids="$pids $!"
trap 'kill $pids' EXIT
for port in 4568 10000; do
    for i in {1..100}; do (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
cd .. && AWS_ENDPOINT_URL_S3=http://127.0.0.1:4568 "$@"
