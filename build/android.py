#!/usr/bin/env python3
"""Puts the AARs' classes on the class path and links the resources with Debian's aapt.

Run by Maven in generate-sources: python3 build/android.py <basedir> <framework-res.apk>.
maven-dependency-plugin has copied the AARs to target/aars/{main,test} in initialize.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
exploded = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "aapt")


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.upper().startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            z.extract(name, into)


def explode(aar):
    """Unzips one AAR, unpacks its classes into target/classes and returns its folder."""
    folder = os.path.join(exploded, os.path.basename(aar)[:-4])
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    return folder


def fix_res(res):
    """Rewrites what aapt 1 rejects in newer AAR resources; returns the ids referenced early."""
    ids = set()
    for qualified in os.listdir(res):
        folder = os.path.join(res, qualified)
        api = re.search(r"-v(\d+)", qualified)
        if api and int(api.group(1)) >= 30:
            shutil.rmtree(folder)
            continue
        for xml in glob.glob(os.path.join(folder, "*.xml")):
            with open(xml, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', fixed)
            fixed = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", fixed)
            ids.update(re.findall(r"\"@id/([A-Za-z0-9_]+)\"", fixed))
            if fixed != text:
                with open(xml, "w", encoding="utf-8") as f:
                    f.write(fixed)
    return ids


def package_of(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r"package=\"([^\"]+)\"", f.read()).group(1)


def ids_by_class(java):
    """Maps "type.name" to the id that an R.java gives, written in hex or decimal."""
    ids, kind = {}, None
    with open(java, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+)", line)
            kind = m.group(1) if m else kind
            m = re.search(r"int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);", line)
            if m:
                ids["%s.%s" % (kind, m.group(1))] = int(m.group(2), 0)
    return ids


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages, early_ids = [], [], set()
    for aar in main_aars:
        folder = explode(aar)
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            early_ids |= fix_res(res)
            res_dirs.append(res)
        r_txt = os.path.join(folder, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package_of(folder))
    for aar in sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar"))):
        if os.path.basename(aar) not in names:
            folder = explode(aar)
            jar = os.path.join(folder, "classes.jar")
            if os.path.exists(jar):
                unpack_jar(jar, test_classes)

    # Ids that a layout references before another file creates them are declared up front.
    ids_res = os.path.join(exploded, "early-ids", "res", "values")
    os.makedirs(ids_res, exist_ok=True)
    with open(os.path.join(ids_res, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(early_ids)))

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs + [os.path.dirname(ids_res)]:
        command += ["-S", res]
    command += ["-I", framework, "-J", gen, "--extra-packages", ":".join(sorted(set(packages))),
                "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)

    # The project's own R.java stays as written; aapt's copy only checks that no id drifted.
    own = os.path.join(base, "src", "main", "java", "one", "upswing", "sdk", "R.java")
    linked = os.path.join(gen, "one", "upswing", "sdk", "R.java")
    made, kept = ids_by_class(linked), ids_by_class(own)
    drift = [n for n, v in kept.items() if n in made and made[n] != v]
    if drift:
        sys.exit("resource ids drifted from R.java: %s" % ", ".join(drift))
    os.remove(linked)


main()
