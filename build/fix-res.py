#!/usr/bin/env python3
"""Rewrite unpacked AAR resources (in place) so that Debian's aapt (aapt1, Android 10) accepts them.

usage: fix-res.py <framework attr list file> <res dir>...
 - <id name="x"/> (aapt2 syntax)            -> <item type="id" name="x"/>
 - an <attr> listed twice in one <declare-styleable> -> kept once; format="" dropped from android:x there
 - android:NAME attributes unknown to the API 29 framework-res.apk (e.g. android:lStar, API 31):
   dropped from styleables, styles (<item name="android:lStar">) and XML files (android:lStar="...")
 - <macro> and <overlayable> (aapt2 only) -> dropped
"""
import os, re, sys

known = set(open(sys.argv[1]).read().split())

def unknown(name):
    return name not in known

def fix_values(s):
    s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<macro\b[^>]*/>|<macro\b.*?</macro>', '', s, flags=re.S)
    s = re.sub(r'<overlayable\b.*?</overlayable>', '', s, flags=re.S)
    # style items for unknown framework attrs
    s = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</item>)',
               lambda m: '' if unknown(m.group(1)) else m.group(0), s, flags=re.S)
    def styleable(m):
        body, seen = m.group(2), set()
        def attr(a):
            name = a.group(1)
            if name.startswith('android:') and unknown(name[8:]):
                return ''
            if name in seen:
                return ''
            seen.add(name)
            if name.startswith('android:'):  # a framework attr can't be given a format here
                return '<attr name="%s"/>' % name
            return a.group(0)
        body = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, body, flags=re.S)
        return m.group(1) + body + m.group(3)
    s = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', styleable, s, flags=re.S)
    return s

def fix_xml(s):
    return re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: '' if unknown(m.group(1)) else m.group(0), s)

for res in sys.argv[2:]:
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding='utf-8').read()
            t = fix_values(s) if os.path.basename(d).startswith('values') else fix_xml(s)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
