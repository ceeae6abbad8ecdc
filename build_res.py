#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks each AAR once, runs Debian's aapt over the app's res and every AAR's res (giving the
library R classes and the resource package Robolectric loads), stages the sources that the build
compiles (all of src/main/java less left-out.txt) and writes target/build.properties with the
class paths for kotlinc and surefire.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_ID, R_PACKAGE = "app.ohmee.upspm", "com.rentania.upspm"
gen = os.path.join(target, "generated-sources")


def classpath(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar):
    out = os.path.join(target, "aars", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out + ".tmp")
        # aapt v1 refuses the short form <id name="x"/> in values files.
        for root, _, files in os.walk(os.path.join(out + ".tmp", "res")):
            for f in files:
                if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                    p = os.path.join(root, f)
                    text = open(p, encoding="utf-8").read()
                    fixed = re.sub(r"<id name=", '<item type="id" name=', text)
                    if fixed != text:
                        open(p, "w", encoding="utf-8").write(fixed)
        os.rename(out + ".tmp", out)
    return out


def jars(entries):
    found, aars = [], []
    for e in entries:
        if e.endswith(".aar"):
            d = unpack(e)
            aars.append(d)
            found += [os.path.join(d, "classes.jar")] if os.path.exists(os.path.join(d, "classes.jar")) else []
            libs = os.path.join(d, "libs")
            found += sorted(os.path.join(libs, j) for j in os.listdir(libs)) if os.path.isdir(libs) else []
        else:
            found.append(e)
    return found, aars


main_jars, _ = jars(classpath("classpath-main.txt"))
test_jars, test_aars = jars(classpath("classpath-test.txt"))
aar_jars = [j for j in test_jars if os.sep + "aars" + os.sep in j]

# Stage the sources: every file of src/main/java but those that left-out.txt names.
src = os.path.join(base, "src", "main", "java")
left_out = set()
with open(os.path.join(base, "left-out.txt")) as f:
    for line in f:
        line = line.split("#")[0].strip()
        if line:
            left_out.add(line)
staged = os.path.join(gen, "staged")
shutil.rmtree(staged, ignore_errors=True)
count = 0
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        short = rel.replace("com/rentania/upspm/", "", 1)
        if short in left_out:
            continue
        dest = os.path.join(staged, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        os.symlink(os.path.join(root, f), dest)
        count += 1
# Tests are staged the same way: a "test:" line names a file under src/test/kotlin/com/rentania/upspm/.
test_src = os.path.join(base, "src", "test", "kotlin")
test_staged = os.path.join(target, "generated-test-sources", "staged")
shutil.rmtree(test_staged, ignore_errors=True)
os.makedirs(test_staged)
for root, _, files in os.walk(test_src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), test_src)
        if "test:" + rel.replace("com/rentania/upspm/", "", 1) in left_out:
            continue
        dest = os.path.join(test_staged, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        os.symlink(os.path.join(root, f), dest)
print(f"build_res: {count} source files staged, {len(left_out)} left out")

# The merged manifest: the app's, with the application id, plus the libraries' activities.
manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
manifest = manifest.replace("${applicationId}", APP_ID)
manifest = re.sub(r'android:name="\.', f'android:name="{R_PACKAGE}.', manifest)
manifest = manifest.replace(f'package="{R_PACKAGE}"', f'package="{APP_ID}"')
activities = []
for d in test_aars:
    m = os.path.join(d, "AndroidManifest.xml")
    if os.path.exists(m):
        activities += re.findall(r"<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>", open(m, encoding="utf-8").read(), re.S)
manifest = manifest.replace("</application>", "\n".join(activities) + "\n    </application>")
merged = os.path.join(target, "AndroidManifest.xml")
open(merged, "w", encoding="utf-8").write(manifest)

# A tiny second framework package declaring android:lStar (API 31), which androidx.core uses.
lstar = os.path.join(target, "lstar", "lstar.apk")
if not os.path.exists(lstar):
    lres = os.path.join(target, "lstar", "res", "values")
    os.makedirs(lres, exist_ok=True)
    open(os.path.join(target, "lstar", "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(lres, "values.xml"), "w").write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(target, "lstar", "AndroidManifest.xml"),
                    "-S", os.path.join(target, "lstar", "res"), "-I", FRAMEWORK, "-F", lstar], check=True)

# aapt over the app's res and every AAR's res.
packages, res_dirs = [], [os.path.join(base, "src", "main", "res")]
for d in test_aars:
    m = os.path.join(d, "AndroidManifest.xml")
    pkg = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read()).group(1)
    if pkg not in packages:
        packages.append(pkg)
    if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
        res_dirs.append(os.path.join(d, "res"))
rdir = os.path.join(gen, "r")
shutil.rmtree(rdir, ignore_errors=True)
os.makedirs(rdir)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", merged, "-I", FRAMEWORK, "-I", lstar, "-J", rdir, "-F", os.path.join(target, "app.ap_"),
       "--custom-package", R_PACKAGE, "--extra-packages", ":".join(packages)]
for r in res_dirs:
    cmd += ["-S", r]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
done = subprocess.run(cmd, capture_output=True, text=True)
print("".join(l for l in (done.stdout + done.stderr).splitlines(True) if "ResourceType W" not in l), end="")
if done.returncode:
    sys.exit("build_res: aapt failed")

# The committed R.java stays the app's R: set aapt's aside, after checking that its ids agree.
app_r = os.path.join(rdir, *R_PACKAGE.split("."), "R.java")
made = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", open(app_r).read()))
committed = re.findall(r"int (\w+)=(0x[0-9a-f]+);", open(os.path.join(src, *R_PACKAGE.split("."), "R.java")).read())
wrong = [f"{n}: {v} != {made.get(n)}" for n, v in committed if made.get(n) != v]
if wrong:
    sys.exit("build_res: aapt gave other ids than R.java: " + ", ".join(wrong))
os.remove(app_r)

# What Robolectric reads to find the resources and the manifest.
tc = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(tc, exist_ok=True)
open(os.path.join(tc, "test_config.properties"), "w").write(
    f"android_resource_apk={os.path.join(target, 'app.ap_')}\n"
    f"android_merged_manifest={merged}\nandroid_custom_package={R_PACKAGE}\n")

with open(os.path.join(target, "build.properties"), "w") as f:
    f.write("main.classpath=" + os.pathsep.join(main_jars).replace("\\", "/") + "\n")
    f.write("test.classpath=" + os.pathsep.join(test_jars).replace("\\", "/") + "\n")
    f.write("test.aar.classpath=" + ",".join(aar_jars) + "\n")
