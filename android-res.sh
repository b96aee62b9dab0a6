#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources):  sh android-res.sh <project.build.directory>
# 0. copy the parts of src/main/java that pom.xml lists (APP_SOURCES, less APP_EXCLUDES) to target/generated-sources/app
# 1. explode the .aar files that maven-dependency-plugin copied to target/aars and target/test-aars
# 2. unpack their classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes
# 3. run Debian's aapt over the app's res/ + every aar's res/ -> R.java (app + library packages)
#    and target/resources.ap_ (the binary resource apk Robolectric loads)
set -eu
cd "$(dirname "$0")"
B=$(pwd); T=${1:-$B/target}
JAR=${JAR:-jar}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

APP=$T/generated-sources/app
rm -rf "$APP"; mkdir -p "$APP"
for s in ${APP_SOURCES:-}; do
  (cd "$B/src/main/java" && for f in $s; do cp -r --parents "$f" "$APP"; done)
done
(cd "$APP" && for x in ${APP_EXCLUDES:-}; do rm -rf $x; done)

explode() { # $1 = folder of *.aar, $2 = class output folder
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && "$JAR" xf "$j")
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$T/aars" "$T/classes"
explode "$T/test-aars" "$T/test-classes"

set -- -S "$B/src/main/res"          # first -S wins, later ones are overlays (needs --auto-add-overlay)
PKGS=""
for d in "$T"/aars/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # the Play-services aars bring AndroidX, whose resources clash with support 28's: the support ones are used
  case "$p" in androidx.*) continue;; esac
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  # an aar whose R.txt is non-empty needs its own R class (same ids, other package)
  [ -s "$d/R.txt" ] && PKGS="$PKGS $p"
done
# R classes of the app's own extra packages
PKGS="$PKGS com.ixrotor.android.mln.views com.ixrotor.android.mln.streams com.bradanor.velocityweather com.belo.id3034"
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "$@" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
