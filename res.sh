# Unpacks the AARs in target/aar (classes into target/classes), then aapt packages src/main/res with the
# libraries' resources into target/app.apk and writes R for the app and every library; javac compiles them.
set -e
cd target
S= P=
for a in aar/*.aar; do d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res"
  P=$P:`sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml`
done
# aapt v1 rejects three forms that newer library resources use
find aar -path '*/res/*.xml' -exec sed -i 's/"@id\//"@+id\//g;s/<id name=/<item type="id" name=/g;s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
mkdir -p gen
aapt p -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -mJ gen -F app.apk
javac -nowarn -d classes `find gen -name R.java`
