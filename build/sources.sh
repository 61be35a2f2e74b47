#!/usr/bin/env bash
# Copies src/main/java to target/src, leaving out the files listed in build/excluded.txt
# (one path under src/main/java a line; a line ending in / leaves out that folder; # starts a comment).
# With JIYI_ALL_SOURCES=1 the part after the line "# Not compiling yet" is ignored, to see every error.
set -euo pipefail
rm -rf target/src && mkdir -p target/src
cd src/main/java
find . -type f | sed 's#^\./##' | awk -v list=../../../build/excluded.txt -v all="${JIYI_ALL_SOURCES:-}" '
  BEGIN { while ((getline l < list) > 0) { if (all != "" && l ~ /^# Not compiling yet/) break; sub(/[ \t]*#.*/, "", l); if (l != "") ex[++n] = l } }
  { for (i = 1; i <= n; i++) if ($0 == ex[i] || (ex[i] ~ /\/$/ && index($0, ex[i]) == 1)) next; print }
' | xargs -d '\n' cp -p --parents -t ../../../target/src
