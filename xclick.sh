#!/bin/sh
# Starts x.click, the desktop client (application.UserInterface), in the working directory,
# which holds icons/. Build first: mvn -q package -DskipTests
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" application.UserInterface "$@"
