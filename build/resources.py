#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes,
test-only ones into target/test-classes), links the app's res/ and every AAR's res/ with Debian's
aapt against Debian's framework-res.apk (API 29), compiles the generated R classes, and writes the
test_config.properties that Robolectric reads to find the manifest and the resources APK.

aapt of API 29 cannot read some newer resource forms, so each AAR's res/ is linked from a patched
copy: folders for API 30 and up are left out, <macro> references are expanded, <id name> becomes
<item type="id">, declare-styleables drop the format of android: attributes, percentage dimens
become items, and "@id/" in layouts becomes "@+id/". android:lStar is unknown to API 29, so it is
taken out of ColorStateListItem for aapt and put back into every generated R afterwards.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
L_STAR = "0x01010647"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(WORK, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            j.extract(entry, dest)


def patch_values(text):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>\s*', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")\s*(?:format="[^"]*")?',
                      r"<attr \1", m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    return text


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def copy_res(src, dest, macros):
    os.makedirs(dest, exist_ok=True)
    for folder in os.listdir(src):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = patch_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def restore_l_star(r_java):
    with open(r_java, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not m or L_STAR in m.group(1):
        return
    ids = [s.strip() for s in m.group(1).split(",") if s.strip()]
    ids.append(L_STAR)
    ids.sort(key=lambda s: int(s, 16))
    at = ids.index(L_STAR)
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem = {\n" + ", ".join(ids) + "\n};")

    def shift(im):
        index = int(im.group(2))
        return im.group(1) + str(index + 1 if index >= at else index) + ";"
    text = re.sub(r"(public static final int ColorStateListItem_[A-Za-z_]+\s*=\s*)(\d+);", shift, text)
    text = text.replace("public static final int[] ColorStateListItem = {",
                        "public static final int ColorStateListItem_android_lStar=%d;\n"
                        "public static final int[] ColorStateListItem = {" % at, 1)
    with open(r_java, "w", encoding="utf-8") as f:
        f.write(text)


def main():
    main_aars = set(os.listdir(os.path.join(TARGET, "aars", "main")))
    all_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "all", "*.aar")))
    stamp = os.path.join(WORK, "unpacked")
    shutil.rmtree(os.path.join(WORK, "res"), ignore_errors=True)
    macros, packages, res_dirs = {}, [], []
    for aar in all_aars:
        name = os.path.basename(aar)[:-4]
        unpacked = os.path.join(WORK, "aar", name)
        if not os.path.exists(stamp):
            with zipfile.ZipFile(aar) as z:
                z.extractall(unpacked)
            dest = "classes" if os.path.basename(aar) in main_aars else "test-classes"
            unpack_classes(aar, os.path.join(TARGET, dest))
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        for values in glob.glob(os.path.join(unpacked, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                    macros[m.group(1)] = m.group(2)
    open(stamp, "w").close()
    for aar in all_aars:
        name = os.path.basename(aar)[:-4]
        res = os.path.join(WORK, "aar", name, "res")
        if os.path.isdir(res):
            dest = os.path.join(WORK, "res", name)
            copy_res(res, dest, macros)
            res_dirs.append(dest)

    gen = os.path.join(WORK, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-J", gen, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
    subprocess.run(cmd, check=True)

    r_files = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    for r_java in r_files:
        restore_l_star(r_java)
    subprocess.run(["javac", "-nowarn", "-source", "17", "-target", "17", "-d",
                    os.path.join(TARGET, "classes")] + r_files, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.synerel.enduserapp\n"
                % (MANIFEST, apk))


if __name__ == "__main__":
    sys.exit(main())
