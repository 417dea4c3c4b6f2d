"""Rewrites what Debian's aapt v1 can't read in the AARs' res (fix-res.py RES_DIR), or adds the navigation
class to each generated R.java (fix-res.py --navigation GEN_DIR)."""
import os
import re
import sys


def fix_res(res):
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        for name in os.listdir(path):
            if not name.endswith('.xml'):
                continue
            file = os.path.join(path, name)
            with open(file, encoding='utf-8') as f:
                text = f.read()
            new = text
            if folder.startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(file, 'w', encoding='utf-8') as f:
                    f.write(new)


def add_navigation(gen):
    for root, _, files in os.walk(gen):
        for name in files:
            if name != 'R.java':
                continue
            file = os.path.join(root, name)
            with open(file, encoding='utf-8') as f:
                text = f.read()
            xml = re.search(r'public static final class xml \{(.*?)\n    \}', text, re.S)
            if not xml or 'class navigation' in text:
                continue
            graphs = [l for l in xml.group(1).splitlines() if re.search(r'int \w+_graph\s*=', l)]
            nav = '    public static final class navigation {\n' + '\n'.join(graphs) + '\n    }\n'
            text = text.rstrip()[:-1] + nav + '}\n'
            with open(file, 'w', encoding='utf-8') as f:
                f.write(text)


if __name__ == '__main__':
    if sys.argv[1] == '--navigation':
        add_navigation(sys.argv[2])
    else:
        fix_res(sys.argv[1])
