#!/usr/bin/env bash
# Runs Maven with a JDK of version 21 or newer (Robolectric's Android 15 host needs it).
set -euo pipefail
if ! "${JAVA_HOME:-/nonexistent}/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
    for jdk in /usr/lib/jvm/*; do
        if [ -x "$jdk/bin/javac" ] && "$jdk/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
            export JAVA_HOME=$jdk
            break
        fi
    done
fi
exec mvn -B "$@"
