"""Stand-in for the outside tool device_prepare.py (TLOU game preparer).

Usage: python3.13 device_prepare.py --game G --out O --options P [--update U] [--patch-only]

Checks G (eboot.bin, sce_sys/param.sfo) and U (sce_sys/param.sfo), reads APP_VER
from each param.sfo (a param.sfo without APP_VER gives the empty version ""),
reads the patch options JSON P and, without --patch-only, rebuilds O from scratch:
  tlou-view/           real folders; files are symlinks to G's files, U's over them
  boot-linked.bin      copy of the effective eboot.bin (U's if it has one, else G's)
  content.bin          "relative/path<TAB>size" per file of tlou-view, sorted
  patches.bin          "TLOU-PATCHES 1", then one enabled option name per line,
                       then "resolution=<r>" unless the applied resolution is
                       original; absent when nothing is enabled
  device-ready.json    {"game", "update", "version", "update_version"}
  patch-validation.json {"game_version", "resolution"}
With the effective version 01.11, or a resolution outside RESOLUTIONS, the
applied resolution is "original".
With --patch-only (G = O/tlou-view) only patches.bin and patch-validation.json
are rewritten. Nothing here patches any real game file.
"""
import argparse
import json
import os
import shutil
import struct
import sys

OPTIONS = ("job_sleep", "ssao", "motion_blur", "depth_of_field", "bloom", "sunlight_shadows", "subsurface")
RESOLUTIONS = ("original", "720", "540", "360")


class Fail(Exception):
    pass


class Parser(argparse.ArgumentParser):
    def error(self, message):
        sys.stderr.write("device_prepare: %s\n" % message)
        sys.exit(2)


def say(line):
    print(line, flush=True)


def app_ver(sfo):
    """APP_VER from a PSF file, or "" when it has none."""
    with open(sfo, "rb") as f:
        data = f.read()
    if len(data) < 20 or data[:4] != b"\0PSF":
        raise Fail("not a param.sfo (bad magic): %s" % sfo)
    _, keys, values, count = struct.unpack_from("<4I", data, 4)
    if 20 + 16 * count > len(data):
        raise Fail("param.sfo is truncated: %s" % sfo)
    for i in range(count):
        key_off, fmt, length, _, data_off = struct.unpack_from("<HHIII", data, 20 + 16 * i)
        end = data.find(b"\0", keys + key_off)
        if keys + key_off >= len(data) or end < 0:
            raise Fail("param.sfo key table is broken: %s" % sfo)
        if data[keys + key_off:end] != b"APP_VER":
            continue
        raw = data[values + data_off:values + data_off + length]
        if len(raw) != length:
            raise Fail("param.sfo value table is truncated: %s" % sfo)
        if fmt == 0x0404:
            return str(struct.unpack("<I", raw)[0]) if length == 4 else ""
        return raw.rstrip(b"\0").decode("utf-8", "replace")
    return ""


def read_options(path):
    with open(path, encoding="utf-8") as f:
        try:
            opts = json.load(f)
        except ValueError as e:
            raise Fail("options file is not valid JSON: %s: %s" % (path, e))
    if not isinstance(opts, dict):
        raise Fail("options file is not a JSON object: %s" % path)
    resolution = opts.get("resolution", "original")
    if resolution not in RESOLUTIONS:
        # As the app does: a resolution it doesn't know runs at the original size.
        say("unknown resolution %r in options; using original" % (resolution,))
        resolution = "original"
    enabled = []
    for name in OPTIONS:
        value = opts.get(name, False)
        if not isinstance(value, bool):
            raise Fail("option %s must be true or false" % name)
        if value:
            enabled.append(name)
    return resolution, enabled


def write_patches(out, version, resolution, enabled):
    say("Writing patches...")
    if version == "01.11" and resolution != "original":
        say("Version 01.11: resolution patches are not validated; using original")
        resolution = "original"
    lines = ["TLOU-PATCHES 1"] + enabled + (["resolution=" + resolution] if resolution != "original" else [])
    path = os.path.join(out, "patches.bin")
    if len(lines) > 1:
        write(path, "\n".join(lines) + "\n")
    elif os.path.lexists(path):
        os.remove(path)
    write(os.path.join(out, "patch-validation.json"),
          json.dumps({"game_version": version, "resolution": resolution}, indent=2) + "\n")


def write(path, text):
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8", errors="surrogateescape") as f:
        f.write(text)
    os.replace(tmp, path)


def collect(top, files, folders):
    """Adds every file under top to files (relative path -> source path), every folder to folders."""
    seen = set()
    for here, dirs, names in os.walk(top, followlinks=True):
        real = os.path.realpath(here)
        if real in seen:  # a symlink loop
            dirs[:] = []
            continue
        seen.add(real)
        rel = os.path.relpath(here, top)
        if rel != ".":
            folders.add(rel)
        for name in names:
            files[name if rel == "." else rel + "/" + name] = os.path.join(here, name)


def inside(a, b):
    return a == b or a.startswith(b.rstrip(os.sep) + os.sep)


def remove(path):
    if os.path.islink(path) or os.path.isfile(path):
        os.remove(path)
    elif os.path.isdir(path):
        shutil.rmtree(path)  # rmtree unlinks symlinks inside without following them


def prepare(game, update, out, resolution, enabled):
    version = app_ver(os.path.join(game, "sce_sys", "param.sfo"))
    update_version = app_ver(os.path.join(update, "sce_sys", "param.sfo")) if update else None
    effective = update_version if update else version
    say("Game version %s%s" % (version or "(none)", ", update version %s" % (update_version or "(none)") if update else ""))
    real_out = os.path.realpath(out)
    for src in [game] + ([update] if update else []):
        real = os.path.realpath(src)
        if inside(real, real_out) or inside(real_out, real):
            raise Fail("output folder and input folder overlap: %s, %s" % (out, src))
    say("Preparing game view...")
    files, folders = {}, set()
    collect(game, files, folders)
    if update:
        collect(update, files, folders)
    clash = sorted(folders & set(files))
    if clash:
        raise Fail("a file and a folder share the path %s" % clash[0])
    listing = "".join("%s\t%d\n" % (key, os.stat(files[key]).st_size) for key in sorted(files))
    remove(out)
    view = os.path.join(out, "tlou-view")
    os.makedirs(view)
    for folder in sorted(folders):
        os.makedirs(os.path.join(view, folder), exist_ok=True)
    for key, src in files.items():
        os.symlink(src, os.path.join(view, key))
    say("Linked %d files" % len(files))
    boot = os.path.join(update, "eboot.bin") if update and os.path.isfile(os.path.join(update, "eboot.bin")) \
        else os.path.join(game, "eboot.bin")
    say("Copying eboot.bin...")
    shutil.copyfile(boot, os.path.join(out, "boot-linked.bin"))
    write_patches(out, effective, resolution, enabled)
    write(os.path.join(out, "device-ready.json"), json.dumps(
        {"game": game, "update": update, "version": version, "update_version": update_version}, indent=2) + "\n")
    say("Writing content listing...")
    write(os.path.join(out, "content.bin"), listing)
    return effective


def main():
    parser = Parser(prog="device_prepare.py", description="Stand-in TLOU game preparer.")
    parser.add_argument("--game", required=True)
    parser.add_argument("--out", required=True)
    parser.add_argument("--options", required=True)
    parser.add_argument("--update")
    parser.add_argument("--patch-only", action="store_true")
    args = parser.parse_args()
    try:
        game, out = os.path.abspath(args.game), os.path.abspath(args.out)
        update = os.path.abspath(args.update) if args.update else None
        if not os.path.isfile(os.path.join(game, "eboot.bin")):
            raise Fail("game folder has no eboot.bin: %s" % game)
        if not os.path.isfile(os.path.join(game, "sce_sys", "param.sfo")):
            raise Fail("game folder has no sce_sys/param.sfo: %s" % game)
        if update and not os.path.isfile(os.path.join(update, "sce_sys", "param.sfo")):
            raise Fail("update folder has no sce_sys/param.sfo: %s" % update)
        resolution, enabled = read_options(args.options)
        if args.patch_only:
            if update:
                raise Fail("--update cannot be used with --patch-only")
            if not os.path.isdir(out):
                raise Fail("output folder does not exist: %s" % out)
            version = app_ver(os.path.join(game, "sce_sys", "param.sfo"))
            write_patches(out, version, resolution, enabled)
            say("Patched %s at %s" % (version or "(no APP_VER)", out))
        else:
            version = prepare(game, update, out, resolution, enabled)
            say("Prepared %s at %s" % (version or "(no APP_VER)", out))
    except (Fail, OSError, ValueError, struct.error) as e:
        sys.stderr.write("device_prepare: %s\n" % (str(e).splitlines() or ["error"])[0])
        sys.exit(1)


if __name__ == "__main__":
    main()
