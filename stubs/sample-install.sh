#!/usr/bin/env bash
# Lays out a sample PDM installation from the stand-ins in this folder, since the real application and
# WildFly can't be had here: tools/ with the built hotfix jar, and one wildfly-*.Final folder holding an
# ear built from RoleServiceEJB.java (standalone), or the ear, node.properties and jboss-cli.sh (domain).
# Usage: stubs/sample-install.sh DIR [standalone|domain] [user-service version, default 10.4.2] [stored]
# With "stored", the user-service jar and the ear keep their entries uncompressed.
set -euo pipefail
dir=$1
mode=${2:-standalone}
version=${3:-10.4.2}
store=${4:+--no-compress}
stubs=$(cd "$(dirname "$0")" && pwd)
wildfly="$dir/wildfly-26.1.3.Final"
case $mode in
    standalone) ear="$wildfly/standalone/deployments/pdm_app_module.ear" ;;
    domain) ear="$wildfly/pdm_app_module.ear" ;;
    *) echo "usage: $0 DIR [standalone|domain] [user-service version]" >&2; exit 2 ;;
esac

mkdir -p "$dir/tools" "$(dirname "$ear")"
cp "$stubs/../target/security-hotfix-r250326.jar" "$dir/tools/"

build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
javac --release 17 -d "$build/classes" "$stubs/RoleServiceEJB.java"
mkdir -p "$build/ear/META-INF"
jar --create $store --file "$build/ear/user-service-$version.jar" -C "$build/classes" .
printf '<application>\n    <display-name>pdm_app_module</display-name>\n</application>\n' > "$build/ear/META-INF/application.xml"
jar --create $store --file "$ear" -C "$build/ear" .

if [ "$mode" = domain ]; then
    mkdir -p "$wildfly/domain/configuration" "$wildfly/bin"
    printf 'jboss.node.name=node1\n' > "$wildfly/domain/configuration/node.properties"
    cp "$stubs/jboss-cli.sh" "$wildfly/bin/jboss-cli.sh"
    chmod +x "$wildfly/bin/jboss-cli.sh"
fi
echo "Sample $mode installation in $dir"
