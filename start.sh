#!/usr/bin/env bash
# Starts the application from the bundles that `mvn package` left in org.um.feri.spin.rcp/target.
# It needs a display (under Xvfb: xvfb-run -a ./start.sh). The preferences are kept in the
# workspace, ~/spin-workspace unless another is given with -data DIR.
set -e
cd "$(dirname "$0")/org.um.feri.spin.rcp/target"
mkdir -p configuration
bundles=
for jar in "$PWD"/bundles/*.jar "$PWD"/org.um.feri.spin.rcp-*.jar; do
  case ${jar##*/} in
    org.eclipse.osgi-* | org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-* | org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) level=@2:start ;;
    org.eclipse.core.runtime-*) level=@start ;;
    *) level= ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$jar$level"
done
printf 'osgi.framework=file:%s\nosgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$PWD"/bundles/org.eclipse.osgi-*.jar "$bundles" \
  > configuration/config.ini
exec java -jar bundles/org.eclipse.equinox.launcher-*.jar -clean -consoleLog -configuration "$PWD/configuration" \
  -data @user.home/spin-workspace -application org.um.feri.spin.rcp.application "$@"
