#!/usr/bin/env bash
# Builds LibreVPN for the JVM, where Robolectric is its Android host.
#   ./build.sh test    build and run all tests
#   ./build.sh start   build and start the app as its users run it here (see README.md)
# Maven puts no AAR on a class path: an AAR that Maven asks for as a jar gets its classes.jar
# installed beside it in the local repository as that jar, the classes of AARs named by type aar
# go into target/aar-classes.jar, all resources are merged by Debian's aapt into the resource
# apk that Robolectric loads, and R classes are made for every library package.
set -euo pipefail
cd "$(dirname "$0")"
REPO="${MAVEN_REPO:-$(getent passwd "$(id -u)" | cut -d: -f6)/.m2/repository}"
MVN=(mvn -B -Dmaven.repo.local="$REPO")
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Turns an AAR g:a:v into the jar that Maven asks for.
jar_from_aar() {
  local g=$1 a=$2 v=$3 dir="$REPO/${1//.//}/$2/$3"
  if [ ! -f "$dir/$a-$v.aar" ]; then
    "${MVN[@]}" -q $DEP:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false >/dev/null 2>&1 || true
  fi
  local tmp; tmp=$(mktemp -d)
  if [ -f "$dir/$a-$v.aar" ] && unzip -q -o "$dir/$a-$v.aar" classes.jar -d "$tmp" 2>/dev/null; then
    cp "$tmp/classes.jar" "$dir/$a-$v.jar"
  else
    # A module with no code of its own (only a POM, or an AAR with resources alone).
    mkdir -p "$dir" "$tmp/empty/META-INF" && (cd "$tmp/empty" && zip -q -r "$dir/$a-$v.jar" META-INF)
  fi
  echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  rm -rf "$tmp"
}

# Resolves the build's dependencies, turning each AAR that Maven misses as a jar into one.
for _ in 1 2 3 4 5 6 7 8; do
  if out=$("${MVN[@]}" -q $DEP:resolve -DincludeScope=test 2>&1); then break; fi
  missing=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' <<<"$out" | sort -u)
  [ -n "$missing" ] || { echo "$out" >&2; exit 1; }
  while IFS=: read -r g a _ v; do jar_from_aar "$g" "$a" "$v"; done <<<"$missing"
done

# Unpacks the resources of every AAR on the test class path; the classes of those that Maven
# resolved by type aar go into one jar that the pom's aar-classes profile puts on the class path.
rm -rf target/aar target/aar-classes target/aar-classes.jar target/generated-sources/r
mkdir -p target/aar target/aar-classes target/generated-sources/r
"${MVN[@]}" -q $DEP:list -DincludeScope=test -DoutputFile=target/deps.txt -DoutputAbsoluteArtifactFilename=false
res_dirs=() packages=()
while IFS=: read -r g a t v _; do
  g=$(echo "$g" | xargs); aar="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  [ -f "$aar" ] || continue
  out="target/aar/$g.$a"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt classes.jar -d "$out" 2>/dev/null || true
  # An AAR that Maven also resolved as a jar for compiling is on the class path already.
  if [ "$t" = aar ] && [ -f "$out/classes.jar" ] && ! grep -qE "^ +$g:$a:jar:.*:compile" target/deps.txt; then
    unzip -q -o "$out/classes.jar" -x 'META-INF/*' -d target/aar-classes || true
    unzip -q -o "$out/classes.jar" 'META-INF/*.kotlin_module' -d target/aar-classes 2>/dev/null || true
  fi
  if [ -d "$out/res" ]; then res_dirs+=(-S "$out/res"); fi
  if [ -s "$out/R.txt" ] || [ -d "$out/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done < <(grep -E '^ +[^ ]+:[^ ]+:(jar|aar):' target/deps.txt)
(cd target/aar-classes && zip -q -r ../aar-classes.jar . -i '*') || true
# Debian's aapt knows the framework of Android 10: resources for later versions stay out, and
# it predates the <id> tag and the android:lStar attribute, so it reads the same id as an item.
find target/aar -type d -regex '.*/res/[a-z-]*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
find target/aar -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' {} +

# The app's resources, then the libraries', merged into the resource apk; R for each library.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^org\.zalvotix' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" -I "$FRAMEWORK" \
  -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$extra"
# The app's own R classes are the ones in src/main/java.
rm -rf target/generated-sources/r/org/zalvotix target/generated-sources/app-r

case "${1:-test}" in
  test) "${MVN[@]}" test ;;
  start) "${MVN[@]}" -q test-compile exec:java -Dexec.classpathScope=test \
           -Dexec.mainClass=org.zalvotix.vpn.StartApp ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
