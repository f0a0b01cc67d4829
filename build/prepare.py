"""Lays out what Maven alone can't: sources less the excluded ones, AAR classes on the class paths, aapt's output."""
import os, re, subprocess, sys, shutil, zipfile, hashlib

B, EXCL, PENDING, FW, BUILD_TYPE, METRICA_KEY = (sys.argv[1:7] + ['debug', ''])[:6]
PKG = 'com.gardato.arnavisensorconfigurator'
SRC = 'src/main/java'

# 1. The source tree: a link per source file, the excluded ones left out.
excluded, pending = [], []
for line in open(EXCL, encoding='utf-8'):
    line = line.strip()
    if not line or line.startswith('#'):
        continue
    parts = line.split()
    (pending if parts[-1] == 'pending' else excluded).append(parts[0])
if PENDING != 'include':
    excluded += pending
tree = os.path.join(B, 'src-main')
shutil.rmtree(tree, ignore_errors=True)
for root, _, files in os.walk(SRC):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), SRC)
        if any(rel == e or rel.startswith(e.rstrip('/') + '/') for e in excluded):
            continue
        dst = os.path.join(tree, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        os.symlink(os.path.abspath(os.path.join(SRC, rel)), dst)

# A release build gets BuildConfig as a release variant would generate it: DEBUG false, and the AppMetrica key that
# is given to the build (-Dappmetrica.api.key), not written into the code.
if BUILD_TYPE == 'release':
    if not METRICA_KEY:
        sys.exit('a release build needs -Dappmetrica.api.key')
    bc = os.path.join(tree, *PKG.split('.'), 'BuildConfig.java')
    t = open(bc).read()
    os.remove(bc)
    t = t.replace('Boolean.parseBoolean("true")', 'false').replace('BUILD_TYPE = "debug"', 'BUILD_TYPE = "release"')
    t = re.sub(r'(YANDEX_APPMETRICA_API_KEY = )"[^"]*"', lambda m: m.group(1) + '"' + METRICA_KEY + '"', t)
    open(bc, 'w').write(t)

# 2. AARs: classes.jar and libs/*.jar into the class output, once per AAR list.
def read_list(name):
    p = os.path.join(B, name)
    return [x for x in open(p).read().strip().split(':') if x] if os.path.exists(p) else []

main_aars = read_list('aar-main.txt')
test_aars = [a for a in read_list('aar-test.txt') if a not in main_aars]

def unpack(aars, out, tag):
    stamp = os.path.join(B, f'unpacked-{tag}.stamp')
    key = hashlib.sha1('\n'.join(aars).encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == key and os.path.isdir(out):
        return
    shutil.rmtree(out, ignore_errors=True)
    services = {}
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
            for j in jars:
                import io
                with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                    for n in cj.namelist():
                        if n.endswith('/'):
                            continue
                        if n.startswith('META-INF/'):
                            if n.startswith('META-INF/services/'):
                                services.setdefault(n, []).append(cj.read(n).decode())
                            elif n.endswith('.kotlin_module'):
                                d = os.path.join(out, 'META-INF', name + '_' + os.path.basename(n))
                                os.makedirs(os.path.dirname(d), exist_ok=True)
                                open(d, 'wb').write(cj.read(n))
                            continue
                        d = os.path.join(out, n)
                        os.makedirs(os.path.dirname(d), exist_ok=True)
                        open(d, 'wb').write(cj.read(n))
    for n, parts in services.items():
        d = os.path.join(out, n)
        os.makedirs(os.path.dirname(d), exist_ok=True)
        open(d, 'w').write('\n'.join(p.strip() for p in parts) + '\n')
    open(stamp, 'w').write(key)

unpack(main_aars, os.path.join(B, 'classes'), 'main')
unpack(test_aars, os.path.join(B, 'test-classes'), 'test')

# 3. aapt: R classes of the library packages and the resource APK that Robolectric reads.
# Attributes newer than the framework-res given to aapt (API 29) are stripped from the copies.
NEW_ATTRS = ['lStar', 'windowSplashScreenBackground', 'windowSplashScreenAnimatedIcon', 'windowSplashScreenAnimationDuration',
             'windowSplashScreenIconBackgroundColor', 'windowSplashScreenBehavior', 'dataExtractionRules',
             'usesPermissionFlags', 'enableOnBackInvokedCallback', 'windowLayoutInDisplayCutoutMode',
             'fontVariationSettings', 'ttcIndex', 'requestLegacyExternalStorage', 'preserveLegacyExternalStorage',
             'windowOptOutEdgeToEdgeEnforcement', 'forceDarkAllowed', 'foregroundServiceType', 'queryAllPackages',
             'localeConfig', 'appComponentFactory', 'isSplitRequired', 'attributionTags']
attr_re = re.compile(r'\s+android:(%s)="[^"]*"' % '|'.join(NEW_ATTRS))
item_re = re.compile(r'<item[^>]*name="android:(%s)"[^>]*>.*?</item>' % '|'.join(NEW_ATTRS), re.S)
decl_re = re.compile(r'<attr\s+name="android:(%s)"\s*/>' % '|'.join(NEW_ATTRS))
id_re = re.compile(r'<id\s+name="([^"]+)"\s*/>')

res_root = os.path.join(B, 'aar-res-' + hashlib.sha1('\n'.join(main_aars + test_aars).encode()).hexdigest()[:8])
res_dirs, asset_dirs, packages = [], [], []
for aar in main_aars + test_aars:
    name = os.path.basename(aar)[:-4]
    d = os.path.join(res_root, name)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in names else ''
        m = re.search(r'package="([^"]+)"', manifest)
        rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
        if m and rtxt.strip() and m.group(1) not in packages and m.group(1) != PKG:
            packages.append(m.group(1))
        has_res = any(n.startswith('res/') and not n.endswith('/') for n in names)
        has_assets = any(n.startswith('assets/') and not n.endswith('/') for n in names)
        if (has_res or has_assets) and not os.path.isdir(d):
            for n in names:
                if (n.startswith('res/') or n.startswith('assets/')) and not n.endswith('/'):
                    data = z.read(n)
                    if n.endswith('.xml') and n.startswith('res/'):
                        t = data.decode('utf-8')
                        t = id_re.sub(r'<item type="id" name="\1"/>', t)
                        t = item_re.sub('', t)
                        t = decl_re.sub('', t)
                        t = attr_re.sub('', t)
                        data = t.encode('utf-8')
                    p = os.path.join(d, n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    open(p, 'wb').write(data)
        if has_res:
            res_dirs.append(os.path.join(d, 'res'))
        if has_assets:
            asset_dirs.append(os.path.join(d, 'assets'))

manifest_src = 'src/main/AndroidManifest.xml'
gen = os.path.join(B, 'generated-sources', 'aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen, exist_ok=True)
os.makedirs(os.path.join(B, 'android'), exist_ok=True)
man_copy = os.path.join(B, 'android', 'AndroidManifest.xml')
open(man_copy, 'w').write(attr_re.sub('', open(manifest_src, encoding='utf-8').read()) if os.path.exists(manifest_src)
                           else f'<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="{PKG}"/>')
apk = os.path.join(B, 'android', 'resources.ap_')
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', man_copy, '-I', FW,
       ] + (['-S', 'src/main/res'] if os.path.isdir('src/main/res') else [])
for r in res_dirs:
    cmd += ['-S', r]
for a in asset_dirs:
    cmd += ['-A', a]
cmd += ['-m', '-J', gen, '--extra-packages', ':'.join(packages), '-F', apk]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    if os.environ.get('PREPARE_SOFT') != '1':
        sys.exit('aapt failed')
    print('aapt failed: going on for a compile only (PREPARE_SOFT=1)')

# The app's R stays the hand-written one: aapt's copy must give every field the same id, and is not compiled.
app_r = os.path.join(gen, *PKG.split('.'), 'R.java')
if not os.path.exists(app_r):
    sys.exit(0)
field = re.compile(r'class (\w+) \{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+)')
def ids(path):
    out, cls = {}, None
    for m in field.finditer(open(path).read()):
        if m.group(1):
            cls = m.group(1)
        else:
            out[(cls, m.group(2))] = int(m.group(3), 16)
    return out
given, made = ids(os.path.join(SRC, *PKG.split('.'), 'R.java')), ids(app_r)
bad = [f'{c}.{n}: R.java {hex(v)}, aapt {hex(made[(c, n)]) if (c, n) in made else "none"}'
       for (c, n), v in given.items() if made.get((c, n)) != v]
os.remove(app_r)
if bad:
    sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))

# 4. Robolectric's test config.
tc = os.path.join(B, 'test-classes', 'com', 'android', 'tools')
os.makedirs(tc, exist_ok=True)
open(os.path.join(tc, 'test_config.properties'), 'w').write(
    f'android_merged_manifest={os.path.abspath(manifest_src)}\n'
    f'android_resource_apk={os.path.abspath(apk)}\n'
    f'android_custom_package={PKG}\n')
