#!/usr/bin/env bash
# Makes Android AAR dependencies usable by plain Maven, then runs aapt.
#  1. fixpoint: `dependency:tree -Dverbose` (collects POMs only), patch the POMs in the local repo
#     (drop <type>aar</type>, turn hard ranges [v] / [v,v] into v), write a BOM that pins every
#     groupId:artifactId to the highest version seen (Gradle semantics); repeat until stable.
#  2. download every AAR of the final graph; put its classes.jar where Maven expects the .jar.
#  3. aapt: R.java for the app + every AAR package, and resources.ap_; Robolectric test_config.
set -euo pipefail
cd "$(dirname "$0")"
REPO=${REPO:-$HOME/.m2/android-repo}   # a repo of its own: this script patches POMs and adds jars in it
MVN="mvn -B -q -Dmaven.repo.local=$REPO"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target/prep; mkdir -p $T
BOM_DIR=$REPO/com/pelvevio/kuitvakka-versions/1.0; BOM=$BOM_DIR/kuitvakka-versions-1.0.pom; mkdir -p $BOM_DIR

write_bom() { # stdin: g:a:v lines
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>com.pelvevio</groupId><artifactId>kuitvakka-versions</artifactId><version>1.0</version><packaging>pom</packaging><dependencyManagement><dependencies>'
    while IFS=: read -r g a v; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"; done
    echo '</dependencies></dependencyManagement></project>'; } > $BOM
}
patch_poms() {
  grep -rlZ --include='*.pom' -E '<type>aar</type>|<version>\[' "$REPO" | xargs -0 -r sed -i -E \
    -e 's#<type>aar</type>##' -e 's#<version>\[([^],]+)(,\1)?\]</version>#<version>\1</version>#'
}
write_bom < /dev/null; : > $T/versions.txt   # start from scratch each run: result depends only on pom.xml
for i in 1 2 3 4 5 6 7 8; do
  ok=1; $MVN $DEP:tree -Dverbose -DoutputFile=$T/tree.txt > $T/tree.log 2>&1 || ok=0
  patch_poms
  [ $ok = 1 ] || { echo "round $i: tree failed (patched POMs, retrying)"; tail -3 $T/tree.log | cut -c1-300; continue; }
  grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[^: ]+:(compile|runtime|test|provided)' $T/tree.txt \
    | awk -F: '{print $1":"$2":"$4}' | cat - $T/versions.txt | tr - '~' | sort -t: -k1,2 -k3V | tr '~' - \
    | awk -F: '{last[$1":"$2]=$0} END{for(k in last) print last[k]}' | sort > $T/versions.new
  if cmp -s $T/versions.new $T/versions.txt; then echo "round $i: versions stable ($(wc -l < $T/versions.txt) artifacts)"; break; fi
  mv $T/versions.new $T/versions.txt; write_bom < $T/versions.txt; echo "round $i: versions updated"
done

# 2. AARs of the resolved graph (tree lines that are not "omitted")
grep -v 'omitted for' $T/tree.txt | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^: ]+:(compile|runtime|test)' \
  | awk -F: '{print $1":"$2":"$4}' | sort -u | while IFS=: read -r g a v; do
    grep -qs '<packaging>aar</packaging>' "$REPO/${g//.//}/$a/$v/$a-$v.pom" && echo "$g:$a:$v" || true; done > $T/aars.txt
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done < $T/aars.txt
  echo '</dependencies></project>'; } > $T/aars-pom.xml
$MVN -f $T/aars-pom.xml $DEP:resolve > $T/aars.log 2>&1 || { tail -20 $T/aars.log; exit 1; }
rm -rf $T/aar; pkgs=""
while IFS=: read -r g a v; do
  d=$REPO/${g//.//}/$a/$v; x=$T/aar/$g.$a; mkdir -p $x/m
  unzip -q -o $d/$a-$v.aar -d $x 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'libs/*' 2>/dev/null || true
  if ls $x/libs/*.jar > /dev/null 2>&1 || [ ! -f $x/classes.jar ]; then  # merge bundled libs/*.jar
    (cd $x/m && for j in ../classes.jar ../libs/*.jar; do [ -f $j ] && unzip -qo $j; done; rm -f META-INF/MANIFEST.MF)
    jar cf $x/classes.jar -C $x/m .
  fi
  cmp -s $x/classes.jar $d/$a-$v.jar || cp $x/classes.jar $d/$a-$v.jar
  if [ -s $x/R.txt ] || [ -d $x/res ]; then pkgs="$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $x/AndroidManifest.xml | head -1)"; fi
done < $T/aars.txt
echo "$(wc -l < $T/aars.txt) AARs converted"

# 3. resources. aapt 1 (Debian, API 29 framework) needs: <item type="id"> instead of <id>, no attrs newer than API 29
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values*/*.xml
aapt dump resources $FRAMEWORK | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > $T/fw-attrs.txt
grep -rhoE '(name="|\s)android:[A-Za-z0-9_]+' $T/aar/*/res | sed 's/.*android://' | sort -u | comm -23 - $T/fw-attrs.txt \
  | while read -r at; do echo "dropping android:$at (newer than framework-res)"
      grep -rlZ "android:$at" $T/aar/*/res | xargs -0 sed -i -E "/<(attr|item) name=\"android:$at\"/d; s# android:$at=\"[^\"]*\"##g"; done
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r target/robolectric-config/com/android/tools
aapt package -m -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in $T/aar/*/res; do echo "-S $r"; done) -I $FRAMEWORK --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/robolectric-config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$(grep -oE 'package="[^"]+"' src/main/AndroidManifest.xml | cut -d'"' -f2)
EOF
echo "prep done"
