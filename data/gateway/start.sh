#!/bin/sh
# Starts the gateway from the top folder (after the build); it is also the gateway's restart command
# (ips.gwstartcmd, "^" standing for a space); a restart first waits for the old gateway to end, and
# its output goes to /dev/null: the pipes of the old gateway have no reader left (a write to them
# would end the new one); ips.debug.file keeps the log.
[ "$1" = restart ] && sleep 3 && exec >/dev/null 2>&1
exec java -Dips.config=data/platform.properties \
  -Dips.keybase=data/gateway/cert -Dips.nickname=data/gateway/cert/.nickname \
  -Dips.pass=data/gateway/cert/.jsspass -Dips.gwstartcmd=sh^data/gateway/start.sh^restart \
  -Djava.library.path=stubs/target/native \
  -cp 006_gateway/target/classes:004_portalserver/target/classes:stubs/target/classes:$HOME/.m2/repository/javax/servlet/javax.servlet-api/3.1.0/javax.servlet-api-3.1.0.jar \
  com.meltatra.portalserver.gateway.eprox.EProxy
