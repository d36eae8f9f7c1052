#!/bin/sh
# Starts x.core, the server (application.Init), in the working directory, which holds
# roxanne.conf and the root XML file. Build first: mvn -q package -DskipTests
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" application.Init "$@"
