#!/usr/bin/env bash
# Puts the AndroidX libraries that Maven copied to target/android-libs on the class path
# (target/classes), and makes their R classes and the app's resource APK with Debian's aapt.
set -euo pipefail
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() packages=()
for lib in android-libs/*; do
  name=$(basename "$lib")
  case $lib in
    *.jar) unzip -qo "$lib" -d classes ;;
    *.aar)
      unzip -qo "$lib" classes.jar 'res/*' AndroidManifest.xml -d "aar/$name" 2>/dev/null || true
      [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d classes
      if [ -d "aar/$name/res" ]; then
        res+=(-S "aar/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
      fi ;;
  esac
done
# aapt v1 reads neither <id name="x"/> in values files nor the attr android:lStar (API 31).
find aar -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e '/<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
