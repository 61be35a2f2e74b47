#!/usr/bin/env python3
"""Writes target/res/values/public.xml: each resource that R.java names and src/main/res defines keeps R.java's id."""
import os, re, sys
java, res, out = sys.argv[1:4]
defined = set()
for folder in os.listdir(res):
    kind = folder.split('-')[0]
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        if kind == 'values':
            text = open(path, encoding='utf-8').read()
            defined.update((t, n.replace('.', '_')) for t, n in re.findall(r'<(string|color|style|plurals|string-array)\s+name="([^"]+)"', text))
        else:
            defined.add((kind, name.split('.')[0]))
rows = []
source = open(java, encoding='utf-8').read()
for kind, body in re.findall(r'public static final class (\w+) \{(.*?)private \w+\(\)', source, re.S):
    for name, value in re.findall(r'int (\w+) = (\d+)', body):
        if (kind, name) in defined:
            real = name.replace('_', '.') if kind == 'style' else name
            rows.append(f'  <public type="{kind}" name="{real}" id="0x{int(value):08x}"/>')
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
