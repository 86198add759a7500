#!/usr/bin/env python3
"""Build step run by Maven before compiling: what the Android Gradle plugin would do.

1. Unzips the AARs that Maven copied to target/aar/{main,test}: their classes.jar (and
   libs/*.jar) go to target/classes or target/test-classes, their res/ folders to
   target/aar-res/<name>/res. An apklib (sources and resources) gives its src/ to
   target/generated-sources/apklib, which javac compiles, and its res/ the same way.
   Attributes that two libraries define with different formats (ActionBarSherlock and
   appcompat/material) keep one definition, with the union of the formats.
2. Runs Debian's aapt over src/main/res and the AAR resources: R.java for this package and
   each AAR package (target/generated-sources/r), the resource APK that Robolectric loads
   (target/resources.ap_, named in com/android/tools/test_config.properties). aapt's own
   Manifest.java is dropped: the first commit's one is compiled.
3. Copies the kotlin-android-extensions compiler plugin, built for the embeddable compiler,
   with org.jetbrains.kotlin.com.intellij renamed back to com.intellij, for kotlin-maven-plugin.
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(BASE, "target")
PACKAGE = "com.brivitor.earthquakewarning"
# The maker's library (stubs/com/brivitor/library) finds its views through an R of its own.
LIBRARY_PACKAGES = ["com.brivitor.library"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith(".class"):
                jar.extract(entry, dest)


def unpack_aars(scope, dest, skip=()):
    packages, res_dirs, names = [], [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", scope, "*.aar"))
                      + glob.glob(os.path.join(TARGET, "aar", scope, "*.apklib"))):
        name = os.path.basename(aar).rsplit(".", 1)[0]
        names.append(name)
        if name in skip:
            continue
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if aar.endswith(".apklib"):
                    if entry.startswith("src/") and entry.endswith(".java"):
                        out = os.path.join(TARGET, "generated-sources", "apklib", entry[4:])
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        # Its IcsLinearLayout hides a method that LinearLayout has made protected.
                        source = z.read(entry).replace(b"private boolean hasDividerBeforeChildAt",
                                                       b"protected boolean hasDividerBeforeChildAt")
                        with open(out, "wb") as f:
                            f.write(source)
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unzip_jar(z.read(entry), dest)
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res and scope == "main":
                out = os.path.join(TARGET, "aar-res", name)
                shutil.rmtree(out, ignore_errors=True)
                for entry in res:
                    z.extract(entry, out)
                res_dirs.append(os.path.join(out, "res"))
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return packages, res_dirs, names


def merge_attrs(res_dirs):
    """Keeps the first definition of each attr that libraries define more than once (with a
    format or enum/flag values), with the union of all their formats and values; the others
    become plain references inside a declare-styleable and go elsewhere."""
    files = []
    for res in res_dirs:
        files += sorted(glob.glob(os.path.join(res, "values*", "*.xml")))
    element = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
    kid = re.compile(r'<(?:enum|flag)\b[^>]*?name="([^"]+)"[^>]*/>')
    formats, kids, counts = {}, {}, {}

    def parse(m):
        name = re.search(r'\bname="([^"]+)"', m.group(1)).group(1)
        form = re.search(r'\bformat="([^"]+)"', m.group(1))
        values = kid.findall(m.group(3) or "")
        return name, form.group(1).split("|") if form else [], kid.finditer(m.group(3) or "")

    for path in files:
        for m in element.finditer(open(path, encoding="utf-8").read()):
            name, form, values = parse(m)
            values = list(values)
            if not form and not values:
                continue
            counts[name] = counts.get(name, 0) + 1
            formats.setdefault(name, [])
            formats[name] += [f for f in form if f not in formats[name]]
            kids.setdefault(name, {})
            for v in values:
                kids[name].setdefault(v.group(1), v.group(0))
    shared = {n for n, c in counts.items() if c > 1}
    seen = set()
    for path in files:
        text = open(path, encoding="utf-8").read()
        styleables = [(s.start(), s.end()) for s in
                      re.finditer(r'<declare-styleable\b.*?</declare-styleable>', text, re.S)]

        def rewrite(m):
            name, form, values = parse(m)
            if name not in shared or (not form and not list(values)):
                return m.group(0)
            if name in seen:
                inside = any(a <= m.start() < b for a, b in styleables)
                return '<attr name="%s"/>' % name if inside else ""
            seen.add(name)
            head = '<attr name="%s"' % name
            if formats[name]:
                head += ' format="%s"' % "|".join(formats[name])
            if not kids[name]:
                return head + "/>"
            return head + ">" + "".join(kids[name].values()) + "</attr>"

        new = element.sub(rewrite, text)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def run_aapt(packages, res_dirs):
    r_out = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(BASE, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(sorted(set(packages + LIBRARY_PACKAGES) - {PACKAGE}))]
    cmd += ["-F", apk, "-J", r_out]
    subprocess.run(cmd, check=True)
    generated_manifest = os.path.join(r_out, *PACKAGE.split("."), "Manifest.java")
    if os.path.exists(generated_manifest):
        os.remove(generated_manifest)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        # The manifest too: Robolectric registers the receivers it declares from it.
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src/main/AndroidManifest.xml"))


def remap_class(data, old, new):
    """Rewrites the CONSTANT_Utf8 entries of a class file, the only place names stand."""
    count = struct.unpack(">H", data[8:10])[0]
    out, i, index = [data[:10]], 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2,
             17: 4, 18: 4, 19: 2, 20: 2}
    while index < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + length]
            for a, b in zip(old, new):
                text = text.replace(a, b)
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            i += 3 + length
        else:
            out.append(data[i:i + 1 + sizes[tag]])
            i += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    out.append(data[i:])
    return b"".join(out)


def remap_plugin():
    source = glob.glob(os.path.join(TARGET, "plugin", "kotlin-android-extensions-*.jar"))[0]
    old = [b"org/jetbrains/kotlin/com/intellij/", b"org.jetbrains.kotlin.com.intellij."]
    new = [b"com/intellij/", b"com.intellij."]
    with zipfile.ZipFile(source) as src, \
            zipfile.ZipFile(os.path.join(TARGET, "plugin", "android-extensions.jar"), "w") as dst:
        for entry in src.infolist():
            data = src.read(entry)
            if entry.filename.endswith(".class"):
                data = remap_class(data, old, new)
            elif entry.filename.startswith("META-INF/services/"):
                data = data.replace(old[1], new[1])
            dst.writestr(entry.filename.replace(old[1].decode(), new[1].decode()), data)


packages, res_dirs, main_aars = unpack_aars("main", os.path.join(TARGET, "classes"))
unpack_aars("test", os.path.join(TARGET, "test-classes"), skip=set(main_aars))
merge_attrs(res_dirs)
run_aapt(packages, res_dirs)
remap_plugin()
