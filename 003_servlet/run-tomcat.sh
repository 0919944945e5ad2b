#!/usr/bin/env bash
# Starts Tomcat 9 (the distribution from Maven Central) with the web application of 003_servlet,
# in the foreground, on http://localhost:${PORT:-8080}/webapps/blackboard/ .
# Run after `mvn -B -q install -DskipTests` (which packages 003_servlet as a war) and the host setup
# (the database of setup-hosts.sh). The platform home folder is ../bbhome.
#   TOMCAT_DIR  where Tomcat is unpacked (default: 003_servlet/target/tomcat)
#   PORT        HTTP port (default 8080)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
VERSION=9.0.98
TOMCAT_DIR=${TOMCAT_DIR:-$HERE/target/tomcat}
PORT=${PORT:-8080}
ZIP=$HOME/.m2/repository/org/apache/tomcat/tomcat/$VERSION/tomcat-$VERSION.zip
[ -f "$ZIP" ] || mvn -B -q dependency:get -Dartifact=org.apache.tomcat:tomcat:$VERSION:zip
WAR=$(ls "$HERE"/target/*.war | head -1)
[ -f "$WAR" ] || { echo "No war in $HERE/target: build first (mvn -B -q install -DskipTests)"; exit 1; }
if [ ! -d "$TOMCAT_DIR/apache-tomcat-$VERSION" ]; then
  mkdir -p "$TOMCAT_DIR" && unzip -q "$ZIP" -d "$TOMCAT_DIR"
  chmod +x "$TOMCAT_DIR/apache-tomcat-$VERSION"/bin/*.sh
fi
CATALINA_HOME=$TOMCAT_DIR/apache-tomcat-$VERSION
sed -i "s/port=\"8080\"/port=\"$PORT\"/" "$CATALINA_HOME/conf/server.xml"
# The context path /webapps/blackboard is the war name with '#' for '/'.
rm -rf "$CATALINA_HOME/webapps/webapps#blackboard" "$CATALINA_HOME/webapps/webapps#blackboard.war"
cp "$WAR" "$CATALINA_HOME/webapps/webapps#blackboard.war"
export CATALINA_HOME
export CATALINA_OPTS="$CATALINA_OPTS -Dblackboard.home=$(cd "$HERE/../bbhome" && pwd)"
exec "$CATALINA_HOME/bin/catalina.sh" run
