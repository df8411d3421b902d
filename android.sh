# Does the Android part of the build for Maven: fetches the libraries with Ivy ($1 is its jar), puts
# their classes in target/classes and makes R and the resource APK with Debian's aapt.
set -e
t=target
java -jar "$1" -ivy ivy.xml -types aar jar -retrieve "$t/lib/[artifact]-[revision](-[classifier]).[ext]"
for j in $t/lib/*.jar; do unzip -qo $j -d $t/classes; done
for a in $t/lib/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && res="$res -S $d/res"
  p=$p:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
sed -i 's/<id name/<item type="id" name/' $t/lib/*/res/values/values.xml
mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${p#:} -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
