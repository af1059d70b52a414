#!/usr/bin/env python3
"""Print the <dependency> block for a set of Android libraries (AARs), for plain Maven.

Why: newer Android library POMs name their AAR dependencies without <type>aar</type>, so Maven asks
for a .jar that does not exist ("Could not find artifact androidx.lifecycle:lifecycle-runtime:jar").
This walks the POMs itself (downloading them with mvn), keeps the highest version of each library
(as Gradle does), and prints every AAR of the closure with <type>aar</type> and a *:* exclusion,
and every plain jar it reaches without a type (Maven resolves a jar's own dependencies itself).

usage: aar-closure.py group:artifact:version [...]   (run from any directory; needs mvn)
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")

def fetch(coords):
    need = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not need:
        return
    items = "".join(f"<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type></artifactItem>" for g, a, v in need)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>x</groupId><artifactId>poms</artifactId><version>1</version><packaging>pom</packaging><build><plugins><plugin>
<groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><artifactItems>{items}</artifactItems><outputDirectory>{d}/out</outputDirectory></configuration>
</plugin></plugins></build></project>""")
        r = subprocess.run(["mvn", "-B", "-q", "dependency:copy"], cwd=d, capture_output=True, text=True)
        if r.returncode:
            sys.stderr.write(r.stdout[-3000:])
            # fall back one by one so one bad coordinate names itself
            for g, a, v in need:
                subprocess.run(["mvn", "-B", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"], capture_output=True)

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:  # qualifiers (alpha, beta, rc) sort below a release
            out.append((0, 0, p))
    out.append((1, 0, ""))
    return out

def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

def read(g, a, v):
    p = pom_path(g, a, v)
    root = ET.parse(p).getroot()
    packaging = text(root, "packaging") or "jar"
    props = {"project.version": v, "project.groupId": g, "version": v}
    pr = root.find(NS + "properties")
    if pr is not None:
        for c in pr:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    managed = {}
    dm = root.find(f"{NS}dependencyManagement/{NS}dependencies")
    if dm is not None:
        for d in dm.findall(NS + "dependency"):
            managed[(text(d, "groupId"), text(d, "artifactId"))] = text(d, "version")
    deps = []
    ds = root.find(NS + "dependencies")
    if ds is not None:
        for d in ds.findall(NS + "dependency"):
            scope = text(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or (text(d, "optional") == "true"):
                continue
            dg, da, dv = text(d, "groupId"), text(d, "artifactId"), text(d, "version")
            dv = dv or managed.get((dg, da))
            if dv:
                dv = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), dv)
                dv = dv.strip("[]")  # Gradle strict versions are written as [x]
                if "," in dv:
                    dv = dv.split(",")[0].strip("[]( ") or dv.split(",")[1].strip("[]) ")
            deps.append((dg, da, dv, text(d, "type")))
    return packaging, deps

def main(roots):
    chosen = {}      # (g,a) -> version
    packaging = {}   # (g,a,v) -> packaging
    todo = [tuple(r.split(":")) for r in roots]
    for g, a, v in todo:
        chosen[(g, a)] = v
    seen = set()
    while todo:
        fetch(todo)
        nxt = []
        for g, a, v in todo:
            if (g, a, v) in seen or chosen.get((g, a)) != v:
                continue
            seen.add((g, a, v))
            try:
                pk, deps = read(g, a, v)
            except Exception as e:
                sys.stderr.write(f"cannot read {g}:{a}:{v}: {e}\n")
                continue
            packaging[(g, a, v)] = pk
            if pk != "aar":
                continue  # Maven resolves a jar's own dependencies
            for dg, da, dv, _ in deps:
                if not dv:
                    sys.stderr.write(f"no version for {dg}:{da} (from {g}:{a}:{v})\n")
                    continue
                cur = chosen.get((dg, da))
                if cur is None or vkey(dv) > vkey(cur):
                    chosen[(dg, da)] = dv
                    nxt.append((dg, da, dv))
        todo = nxt
    out = []
    for (g, a), v in sorted(chosen.items()):
        pk = packaging.get((g, a, v), "jar")
        if pk == "aar":
            out.append(f"""    <dependency>
      <groupId>{g}</groupId>
      <artifactId>{a}</artifactId>
      <version>{v}</version>
      <type>aar</type>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>
    </dependency>""")
        else:
            out.append(f"""    <dependency>
      <groupId>{g}</groupId>
      <artifactId>{a}</artifactId>
      <version>{v}</version>
    </dependency>""")
    print("\n".join(out))

if __name__ == "__main__":
    main(sys.argv[1:])
