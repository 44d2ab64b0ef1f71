#!/usr/bin/env bash
# Build step (pom.xml, generate-sources). Maven resolves AndroidX AARs badly (their POMs name AAR
# dependencies without type aar), so the AARs below are fetched without their dependencies by one
# Maven call on a POM made here. Their classes go onto the class path (target/classes), and Debian's
# aapt builds the app's and the AARs' resources into target/app.apk, which Robolectric loads, and
# into the libraries' R classes.
set -euo pipefail
t=target
mkdir -p $t/aar
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId>'
  echo '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
  echo '<version>3.8.1</version><configuration><outputDirectory>aar</outputDirectory><artifactItems>'
  while IFS=: read -r grupo artefato versao tipo; do
    echo "<artifactItem><groupId>$grupo</groupId><artifactId>$artefato</artifactId><version>$versao</version><type>$tipo</type></artifactItem>"
  done <<'LISTA'
org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:2.2.21:jar
androidx.compose.runtime:runtime-android:1.7.6:aar
androidx.compose.runtime:runtime-saveable-android:1.7.6:aar
androidx.compose.ui:ui-android:1.7.6:aar
androidx.compose.ui:ui-geometry-android:1.7.6:aar
androidx.compose.ui:ui-graphics-android:1.7.6:aar
androidx.compose.ui:ui-text-android:1.7.6:aar
androidx.compose.ui:ui-unit-android:1.7.6:aar
androidx.compose.ui:ui-util-android:1.7.6:aar
androidx.compose.foundation:foundation-android:1.7.6:aar
androidx.compose.foundation:foundation-layout-android:1.7.6:aar
androidx.compose.animation:animation-android:1.7.6:aar
androidx.compose.animation:animation-core-android:1.7.6:aar
androidx.compose.material:material-ripple-android:1.7.6:aar
androidx.compose.material:material-icons-core-android:1.7.6:aar
androidx.compose.material3:material3-android:1.3.1:aar
androidx.navigation:navigation-common:2.8.5:aar
androidx.navigation:navigation-runtime:2.8.5:aar
androidx.navigation:navigation-compose:2.8.5:aar
androidx.activity:activity:1.9.3:aar
androidx.activity:activity-compose:1.9.3:aar
androidx.core:core:1.13.1:aar
androidx.core:core-ktx:1.13.1:aar
androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar
androidx.lifecycle:lifecycle-livedata-core:2.8.7:aar
androidx.lifecycle:lifecycle-process:2.8.7:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar
androidx.tracing:tracing:1.1.0:aar
androidx.graphics:graphics-path:1.0.1:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.autofill:autofill:1.0.0:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
com.google.accompanist:accompanist-permissions:0.36.0:aar
androidx.compose.ui:ui-test-android:1.7.6:aar
androidx.compose.ui:ui-test-junit4-android:1.7.6:aar
androidx.test:core:1.7.0:aar
androidx.test:runner:1.7.0:aar
androidx.test:monitor:1.8.0:aar
androidx.test.ext:junit:1.3.0:aar
androidx.test.espresso:espresso-core:3.7.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar
LISTA
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $t/aars.xml
mvn -q -B -f $t/aars.xml dependency:copy
mkdir -p $t/classes $t/gen $t/lstar/res/values
res=(-S src/main/res)
pacotes=()
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="..."/>, which aapt2 writes in AARs
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

# Debian's framework-res.apk is API 29 and lacks android:attr/lStar, which androidx.core uses
cat > $t/lstar/AndroidManifest.xml <<'XML'
<manifest package="android"/>
XML
cat > $t/lstar/res/values/attrs.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $framework -F $t/lstar.apk

rm -rf $t/gen && mkdir $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $framework -I $t/lstar.apk \
  -F $t/app.apk -J $t/gen --extra-packages "$(IFS=:; echo "${pacotes[*]}")"
# the app's own R.java is the committed one
rm $t/gen/br/com/alvinia/rondaseguranca/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
