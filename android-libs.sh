#!/usr/bin/env bash
# Build step run by Maven at generate-sources (maven-antrun-plugin). Maven puts no AAR on a class
# path, so this fetches the androidx AARs without their dependencies, unpacks their classes into
# target/classes (target/test-classes for the test libraries), and links the app's and the
# libraries' resources with Debian's aapt into target/resources.apk, compiling the libraries'
# R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target/aar
[ -f $T/done ] && exit 0
rm -rf $T && mkdir -p $T/x target/classes target/test-classes target/gen

# group version artifacts...
LIBS="
androidx.activity 1.9.3 activity activity-compose activity-ktx
androidx.annotation 1.4.1 annotation-experimental
androidx.arch.core 2.2.0 core-runtime
androidx.autofill 1.0.0 autofill
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.material 1.7.6 material-icons-core-android material-ripple-android
androidx.compose.material3 1.3.1 material3-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
androidx.core 1.13.1 core core-ktx
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.lifecycle 2.8.7 lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
androidx.profileinstaller 1.3.1 profileinstaller
androidx.savedstate 1.2.1 savedstate savedstate-ktx
androidx.startup 1.1.1 startup-runtime
androidx.tracing 1.1.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
androidx.test 1.7.0 core runner
androidx.test 1.8.0 monitor
androidx.test.ext 1.3.0 junit
androidx.test.espresso 3.7.0 espresso-core espresso-idling-resource
androidx.test.services 1.6.0 storage
"
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
    echo "$LIBS" | while read -r g v arts; do
        for a in $arts; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
            echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
    done
    echo '</dependencies></project>'
} > $T/pom.xml
mvn -B -ntp -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.prependGroupId=true -DoutputDirectory="$PWD/$T/aars"

packages=()
res=()
for aar in $T/aars/*.aar; do
    d=$T/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    case $d in *androidx.test*|*ui-test*) out=target/test-classes ;; *) out=target/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        if [ -d "$d/res" ]; then
            # aapt 1 against the API 29 framework knows neither <id> nor android:lStar.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
            res+=(-S "$d/res")
        fi
    fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/gen \
    --custom-package "${packages[0]}" --extra-packages "$extra" -F target/resources.apk
javac -nowarn -d target/classes $(find target/gen -name R.java)
touch $T/done
