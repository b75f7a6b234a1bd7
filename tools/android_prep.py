#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin) before compiling.

1. Unpacks the AARs that maven-dependency-plugin copied to <gen>/aar: their classes go to <gen>/classes
   (for kotlinc/kapt) and target/classes (for javac and the tests), their res to <gen>/res/<name>.
2. Links src/main/res with the libraries' res through Debian's aapt: R.java for the app (<gen>/r) and
   for every library package (<gen>/rlib), and <gen>/resources.ap_ (resources and assets) for Robolectric.
3. Rewrites the published kotlin-android-extensions jar, built for the relocated compiler
   (org/jetbrains/kotlin/com/intellij/...), for the plain compiler that kotlin-maven-plugin runs.
4. Writes Robolectric's test_config.properties.
"""
import io
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

gen = os.path.abspath(sys.argv[1])
base = os.getcwd()
target = os.path.dirname(gen)
for d in ("classes", "res", "r", "rlib", "rgen"):
    shutil.rmtree(os.path.join(gen, d), ignore_errors=True)

res_dirs, packages = [], []
for aar_name in sorted(os.listdir(os.path.join(gen, "aar"))):
    name = aar_name[:-len(".aar")]
    with zipfile.ZipFile(os.path.join(gen, "aar", aar_name)) as aar:
        with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as classes:
            for out in (os.path.join(gen, "classes"), os.path.join(target, "classes")):
                classes.extractall(out)
        manifest = aar.read("AndroidManifest.xml").decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        res_dir = os.path.join(gen, "res", name)
        aar.extractall(res_dir, res)
        res_dirs.append(os.path.join(res_dir, "res"))

# aapt v1 rejects three things that aapt2 accepts in these libraries' resources.
for res_dir in res_dirs:
    for folder, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            with open(path, encoding="utf-8") as fh:
                text = original = fh.read()
            text = re.sub(r"<id (name=\"[^\"]*\")\s*/>", r'<item type="id" \1/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r"<attr \1", text)
            if os.path.basename(folder).startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(text)

rgen = os.path.join(gen, "rgen")
os.makedirs(rgen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
for res_dir in res_dirs:
    command += ["-S", res_dir]
command += ["-A", os.path.join(base, "src/main/assets"),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", rgen, "--extra-packages", ":".join(sorted(set(packages))),
            "-F", os.path.join(gen, "resources.ap_")]
subprocess.run(command, check=True)
app_r = os.path.join("com", "solrovex", "chisel2mod")
os.makedirs(os.path.join(gen, "r", app_r))
shutil.move(os.path.join(rgen, app_r, "R.java"), os.path.join(gen, "r", app_r, "R.java"))
shutil.move(rgen, os.path.join(gen, "rlib"))

RELOCATED = (b"org/jetbrains/kotlin/com/intellij/", b"org.jetbrains.kotlin.com.intellij.")
PLAIN = (b"com/intellij/", b"com.intellij.")


def unrelocate(data):
    for old, new in zip(RELOCATED, PLAIN):
        data = data.replace(old, new)
    return data


def unrelocate_class(data):
    """Rewrites the Utf8 entries of a class file's constant pool, with their lengths."""
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, index = 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = unrelocate(data[pos + 3:pos + 3 + length])
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            out += data[pos:pos + 1 + sizes[tag]]
            pos += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


with zipfile.ZipFile(os.path.join(gen, "extensions.jar")) as src, \
        zipfile.ZipFile(os.path.join(gen, "extensions-relocated.jar"), "w") as dst:
    for entry in src.infolist():
        data = src.read(entry)
        data = unrelocate_class(data) if entry.filename.endswith(".class") else unrelocate(data)
        dst.writestr(unrelocate(entry.filename.encode()).decode(), data)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as fh:
    fh.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    fh.write("android_resource_apk=%s\n" % os.path.join(gen, "resources.ap_"))
    fh.write("android_custom_package=com.solrovex.chisel2mod\n")
