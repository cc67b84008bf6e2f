#!/usr/bin/env bash
# Starts WildFly 39 with one of the realms (REALM: the simple name of its class) and the log handler,
# against the directory and database stand-ins in stubs/. Stop it with Ctrl+C.
set -euo pipefail
REALM=${1:?usage: wildfly/start.sh REALM}
cd "$(dirname "$0")/.."
ROOT=$PWD T=$PWD/target WF=$PWD/target/wildfly-39.0.1.Final

mvn -B -q -pl 001_aghu package -DskipTests
mvn -B -q -N dependency:copy -Dartifact=org.wildfly:wildfly-dist:39.0.1.Final:zip -Dtransitive=false -DoutputDirectory="$T"
mvn -B -q -N dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.6 -DoutputDirectory="$T"
rm -rf "$WF" "$T"/aghu.*.db
unzip -q "$T/wildfly-dist-39.0.1.Final.zip" -d "$T"

java -cp "$T/unboundid-ldapsdk-7.0.6.jar" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
	--baseDN dc=aghu --port 10389 --ldifFile stubs/ldap/usuarios.ldif &
LDAP=$!
trap 'kill $LDAP' EXIT

DB="jdbc:h2:$T/aghu;AUTO_SERVER=TRUE"
for script in 001_aghu/src/main/sql/log.sql stubs/db/aghu.sql; do
	java -cp "$WF"/modules/system/layers/base/com/h2database/h2/main/h2-*.jar org.h2.tools.RunScript \
		-url "$DB" -user sa -script "$script"
done

# the realm's configuration as a CLI map: key="value", ...
CONFIG=$(grep -v '^#' stubs/realm.properties | sed -E 's/^([^=]+)=(.*)$/\1="\2"/' | paste -sd, -)

"$WF/bin/jboss-cli.sh" <<CLI
embed-server --std-out=discard
module add --name=br.gov.garlatro.aghu --resources=$ROOT/001_aghu/target/aghu-security-1.0-SNAPSHOT.jar --dependencies=org.wildfly.security.elytron,org.jboss.logging,org.apache.commons.codec,java.naming,java.sql,java.logging
data-source add --name=AghuDS --jndi-name=java:/AghuDS --driver-name=h2 --connection-url="$DB" --user-name=sa
/subsystem=elytron/custom-realm=aghu-realm:add(module=br.gov.garlatro.aghu, class-name=br.gov.garlatro.aghu.casca.autenticacao.$REALM, configuration={$CONFIG})
/subsystem=elytron/security-domain=aghu-domain:add(realms=[{realm=aghu-realm}], default-realm=aghu-realm, permission-mapper=default-permission-mapper)
/subsystem=elytron/http-authentication-factory=aghu-http:add(security-domain=aghu-domain, http-server-mechanism-factory=global, mechanism-configurations=[{mechanism-name=BASIC, mechanism-realm-configurations=[{realm-name=AGHU}]}])
/core-service=management/management-interface=http-interface:write-attribute(name=http-authentication-factory, value=aghu-http)
/subsystem=logging/custom-handler=AGHU_DB:add(class=br.gov.garlatro.aghu.logging.JDBCDataSourceHandler, module=br.gov.garlatro.aghu, properties={dataSourceName="java:/AghuDS", bufferSize="1"})
/subsystem=logging/logger=br.gov.garlatro.aghu:add(level=DEBUG, handlers=[AGHU_DB])
stop-embedded-server
CLI

"$WF/bin/standalone.sh" -b 127.0.0.1 -bmanagement 127.0.0.1
