#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) and passes standard input through to it:
# builds the test classes, writes the test class path, then runs fr.renvafen.revisions.HostRunner
# in a plain JVM (surefire would keep stdin for itself). Commands: see HostRunner.kt.
# usage: tools/start.sh [mvn options, e.g. -o]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q "$@" test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -Djava.io.tmpdir=target/tmp \
  -cp "target/test-classes:target/classes:$(cat target/host.classpath)" fr.renvafen.revisions.HostRunner
