#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin at generate-sources).

Usage: android_build.py BASEDIR TARGETDIR "EXCLUDED PATHS"

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
   target/classes (androidx.test ones to target/test-classes), their res/ to target/aar-res
   with what aapt 1 can't read filtered out.
2. Runs Debian's aapt over src/main/res and every library's res: target/resources.ap_ and
   R.java for the app, for com.torrofen.printhand and for each library package.
3. Lays target/generated-sources/app: links to the files of src/main/java (less the excluded
   paths) and of stubs/, which the compilers build.
4. Writes com/android/tools/test_config.properties, from which Robolectric reads the resources.
"""
import fnmatch, glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.happy2print.premium"
EXTRA_PACKAGES = ["com.torrofen.printhand", "com.torrofen.cloudapi", "com.torrofen.printhand.rendering"]
LSTAR = "0x01010647"  # android.R.attr.lStar (API 31), unknown to the API 29 framework aapt reads

base = os.path.abspath(sys.argv[1])
target = os.path.abspath(sys.argv[2])
excluded = sys.argv[3].split() if len(sys.argv) > 3 else []


def unpack_aars():
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        stem = os.path.basename(aar)[:-4]
        out = os.path.join(target, "aar", stem)
        stamp = os.path.join(out, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            classes = os.path.join(target, "test-classes" if stem.startswith("androidx.test") else "classes")
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        # AndroidX's *.kotlin_module files let kotlinc see the KTX extension functions.
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") or (
                            stem.startswith("androidx.") and n.endswith(".kotlin_module"))])
            open(stamp, "w").close()
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res_dirs.append((stem, os.path.join(out, "res")))
    return packages, res_dirs


def api_of(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def filter_res(res_dirs):
    """Copies the libraries' resources, less what aapt 1 rejects (see BUILD-NOTES)."""
    macros, seen_attrs, out_dirs = {}, {}, []
    for _, res in res_dirs:
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
                macros[name] = value
    for stem, res in res_dirs:
        dest = os.path.join(target, "aar-res", stem)
        shutil.rmtree(dest, ignore_errors=True)
        for folder in sorted(os.listdir(res)):
            if api_of(folder) > 29:
                continue
            os.makedirs(os.path.join(dest, folder))
            for name in os.listdir(os.path.join(res, folder)):
                src = os.path.join(res, folder, name)
                if not name.endswith(".xml"):
                    shutil.copy(src, os.path.join(dest, folder, name))
                    continue
                text = open(src, encoding="utf-8").read()
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
                if folder.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                if folder.startswith("values"):
                    text = filter_values(text, stem, seen_attrs)
                open(os.path.join(dest, folder, name), "w", encoding="utf-8").write(text)
        out_dirs.append(dest)
    return out_dirs


ATTR = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)


def filter_values(text, stem, seen_attrs):
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        names, parts = set(), []
        for a in ATTR.finditer(m.group(2)):
            name = re.search(r'name="([^"]+)"', a.group(1)).group(1)
            if name in names:
                continue
            names.add(name)
            parts.append(attr(a, name, in_styleable=True))
        return m.group(1) + "".join("\n        " + p for p in parts) + "\n    </declare-styleable>"

    def attr(a, name, in_styleable):
        head = re.sub(r'\s+(min|max)="[^"]*"', "", a.group(1))
        defines = "format=" in head or (a.group(3) or "").strip()
        if name.startswith("android:") or (defines and name in seen_attrs and seen_attrs[name] != stem):
            return '<attr name="%s"/>' % name if in_styleable else ""
        if defines:
            seen_attrs.setdefault(name, stem)
        return "<attr" + head + a.group(2)

    parts, pos = [], 0
    for m in re.finditer(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', text, re.S):
        parts.append(top_level_attrs(text[pos:m.start()], attr))
        parts.append(styleable(m))
        pos = m.end()
    parts.append(top_level_attrs(text[pos:], attr))
    return "".join(parts)


def top_level_attrs(chunk, attr):
    return ATTR.sub(lambda a: attr(a, re.search(r'name="([^"]+)"', a.group(1)).group(1), False), chunk)


def aapt(res_dirs, packages):
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = sorted(set(packages + EXTRA_PACKAGES) - {APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-J", gen, "--extra-packages", ":".join(extra), "-F", os.path.join(target, "resources.ap_"),
            "--output-text-symbols", target]
    if os.path.isdir(os.path.join(base, "src/main/assets")):
        cmd += ["-A", os.path.join(base, "src/main/assets")]
    for d in sorted(glob.glob(os.path.join(target, "aar", "*", "assets"))):
        cmd += ["-A", d]
    subprocess.run(cmd, check=True)
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = re.sub(r"[ \t]*/\*.*?\*/\n", "", open(r, encoding="utf-8").read(), flags=re.S)
        open(r, "w", encoding="utf-8").write(text)
        put_back_lstar(r)


def put_back_lstar(path):
    """Core reads R.styleable.ColorStateListItem_android_lStar: put android:lStar back after
    the framework attrs, as aapt 2 would have."""
    text = open(path, encoding="utf-8").read()
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)\}", text)
    if not m:
        return
    ids = [i.strip() for i in m.group(2).split(",") if i.strip()]
    at = len([i for i in ids if i.lower().startswith("0x0101")])
    ids.insert(at, LSTAR)
    text = text[:m.start()] + m.group(1) + "\n            " + ", ".join(ids) + "\n        }" + text[m.end():]

    def shift(k):
        n = int(k.group(2))
        return k.group(1) + str(n + 1 if n >= at else n)
    text = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+ *= *)(\d+)", shift, text)
    text = text.replace("public static final int ColorStateListItem_alpha",
                        "public static final int ColorStateListItem_android_lStar = %d;\n"
                        "        public static final int ColorStateListItem_alpha" % at, 1)
    open(path, "w", encoding="utf-8").write(text)


def lay_sources():
    app = os.path.join(target, "generated-sources", "app")
    shutil.rmtree(app, ignore_errors=True)
    for root_name in ("src/main/java", "stubs"):
        root = os.path.join(base, root_name)
        for dirpath, _, files in os.walk(root):
            for f in files:
                if not f.endswith((".java", ".kt")):
                    continue
                rel = os.path.relpath(os.path.join(dirpath, f), root)
                if root_name == "src/main/java" and any(rel == e or fnmatch.fnmatch(rel, e) or (
                        e.endswith("/") and rel.startswith(e)) for e in excluded):
                    continue
                link = os.path.join(app, root_name.replace("/", "_"), rel)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink(os.path.join(dirpath, f), link)


def test_config():
    d = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


packages, res_dirs = unpack_aars()
aapt(filter_res(res_dirs), packages)
lay_sources()
test_config()
