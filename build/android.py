#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), run from the project folder.

Usage: android.py APP_PACKAGE
- unzips the AARs that maven-dependency-plugin copied to target/aar (target/aar-test) and their
  classes.jar / libs/*.jar into target/classes (target/test-classes), so that kotlinc, javac and
  surefire see them;
- rewrites the AARs' res/ for aapt 1 and runs aapt: R.java for the app and for the library
  packages whose R is referenced, and target/resources.ap_;
- writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
Skipped while that file is newer than the pom, this script, the manifest, res/ and assets/.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
R_REF = re.compile(rb'([a-z][\w/]*)/R\$[a-z]+')


def unpack(folder, classes):
    """Unzips each AAR of folder; returns ({AAR dir: its package}, library R packages its classes use)."""
    aars, used = {}, set()
    for aar in sorted(glob.glob(folder + '/*.aar')):
        d = aar[:-4]
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if name.endswith('.class'):
                            used.update(m.replace(b'/', b'.').decode() for m in R_REF.findall(z.read(name)))
                    z.extractall(classes)
        aars[d] = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
    return aars, used


def fix_res(res):
    """Rewrites what aapt 1 (Android 10) does not accept in resources written for aapt2."""
    for d in os.listdir(res):
        v = re.search(r'-v(\d+)(-|$)', d)
        if v and int(v.group(1)) >= 30:  # names framework resources newer than framework-res (API 29)
            shutil.rmtree(os.path.join(res, d))
    for f in glob.glob(res + '/*/*.xml'):
        s = open(f, encoding='utf-8').read()
        t = s
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
            t = re.sub(r'<attr (?:format="[^"]*" )?name="(android:[^"]+)"(?: format="[^"]*")?', r'<attr name="\1"', t)
            # android:lStar is API 31: keep R.styleable.X_android_lStar as a local attr
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        elif os.path.basename(os.path.dirname(f)).startswith('layout'):
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)


def up_to_date(stamp):
    """True when stamp is newer than every input of this step (sources matter only for R packages)."""
    if not os.path.exists(stamp):
        return False
    inputs = ['pom.xml', __file__, 'src/main/AndroidManifest.xml']
    for top in ('src/main/res', 'src/main/assets'):
        for d, _, files in os.walk(top):
            inputs += [d] + [os.path.join(d, f) for f in files]
    return max(os.path.getmtime(p) for p in inputs) < os.path.getmtime(stamp)


def main(app):
    config = 'target/test-classes/com/android/tools/test_config.properties'
    if up_to_date(config):
        return
    os.makedirs('target/classes', exist_ok=True)
    os.makedirs('target/test-classes/com/android/tools', exist_ok=True)
    aars, used = unpack('target/aar', 'target/classes')
    unpack('target/aar-test', 'target/test-classes')
    for root in ('src/main/java', 'src/test/java'):
        for f in glob.glob(root + '/**/*.*', recursive=True):
            used.update(re.findall(r'\b([a-z][\w.]*)\.R\b', open(f, encoding='utf-8').read()))
    res = ['src/main/res']
    for d in aars:
        if os.path.isdir(d + '/res'):
            fix_res(d + '/res')
            res.append(d + '/res')
    extra = sorted(set(aars.values()) & used - {app})
    shutil.rmtree('target/generated-sources/r', ignore_errors=True)
    os.makedirs('target/generated-sources/r')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK,
           '-J', 'target/generated-sources/r', '--extra-packages', ':'.join(extra), '-F', 'target/resources.ap_']
    for d in res:
        cmd += ['-S', d]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    subprocess.run(cmd, check=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.abspath('src/main/AndroidManifest.xml'), os.path.abspath('target/resources.ap_'), app))


if __name__ == '__main__':
    main(sys.argv[1])
