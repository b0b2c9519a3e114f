#!/usr/bin/env bash
# Runs Maven with a JDK of version 21 or newer (Robolectric's Android 15 host needs it).
set -euo pipefail
recent() { "$1/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; }
if ! recent "${JAVA_HOME:-/nonexistent}"; then
    for jdk in /usr/lib/jvm/* /nonexistent; do
        if [ -x "$jdk/bin/javac" ] && recent "$jdk"; then
            break
        fi
    done
    [ "$jdk" != /nonexistent ] || { echo "no JDK 21 or newer in /usr/lib/jvm" >&2; exit 1; }
    export JAVA_HOME=$jdk
fi
exec mvn -B "$@"
