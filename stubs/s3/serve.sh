#!/usr/bin/env bash
# Local S3 replacement for Application: s3rver on 127.0.0.1:PORT with bucket benchmark-bucket, holding
# lineitem.parquet beside this file under the key that Application reads. Prints "ready", then runs
# COMMAND (by default it waits until it is stopped) and stops the server.
# Usage: bash stubs/s3/serve.sh PORT [COMMAND...]
set -e
port=$1; shift
data=$(mktemp -d)
here=$(dirname "$0")
node "$here/node_modules/s3rver/bin/s3rver.js" -d "$data" -a 127.0.0.1 -p "$port" --configure-bucket benchmark-bucket >/dev/null &
trap "kill $!; rm -rf $data" EXIT
trap exit TERM
for _ in $(seq 100); do curl -s -o /dev/null "http://127.0.0.1:$port" && break; sleep 0.2; done
# A plain PUT stores the object as it is; uploads through s3a would be stored still chunk-encoded.
curl -sf -T "$here/lineitem.parquet" "http://127.0.0.1:$port/benchmark-bucket/tpch/tpch_partitioned_1TB_parquet_2000tasks_v2/lineitem/l_shipdate=1992-01-02/part-00017-e118041e-a6ec-49fd-8a14-74b3db84e92b.c000.snappy.parquet"
echo ready
if [ $# -gt 0 ]; then "$@"; else wait; fi
