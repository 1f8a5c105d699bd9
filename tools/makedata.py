#!/usr/bin/env python3
"""Build the game's resources (src/main/resources) from the readable sources in data/.

    python3 tools/makedata.py            (from the project root)

Python 3 standard library only.  Writes:
  res.png          binary container (GameScreen2 constructor): offsets, texts, global script, values,
                   sprite table, tags + frame sets, image substitution table
  resFrame.bin     frame layouts                 resUI.bin      UI banks 0..10
  resDataSets.bin  data sets 0..8 (readPacked)   resmapN.bin    maps (GameScreen2.loadMap)
  N.png            placeholder images            cover.png, logo/last.png
  0.mid .. 10.mid  silent tunes
All numbers are big-endian (DataInputStream).

Sources (JSON with // comment lines): data/art.json, data/texts.json (+ messages.txt), data/tables.json,
data/maps/N.json.

Map script commands ([kind, trigger, op, args...], EventScript.execute):
  say text [speaker face style]   op 0: text index into the group's texts (shown by the world, state 8)
  goto map col row dir            op 1 mode 0 (remember map) + op 1 mode 1 (teleport); dir 0 down 1 right 2 up 3 left
  setstate map group value        op 3: event state of a script group
  shop id mode                    op 4/1: scene 17 = NPC shop (mapId = shop id, mapGroup = mode)
  tutorial arg                    op 4/2 (1 activation gate, 2/3 locked chests: purchase gate features 0, 10, 5,
                                  yes-branch when passed; 4-9, 11, 12 guided tours; 14 links the spirit; 15 opens the mall)
  inn                             op 4/7 sub 0: full heal, "save?"
  give gold|equip|item|material id amount    op 6 (gold amount is x10)
  exp n                           op 7 mode 0
  task_offer t                    op 10/1 value 1
  task_status t value             op 10/1
  task_check t value kind         op 10/4: branch yes/no on "task complete"
  task_add t n                    op 10/3
  ask text                        op 11 (yes/no)
  choose text                     op 12
"""
import json, os, re, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "data")
OUT = os.path.join(ROOT, "src", "main", "resources")


def strip_comment(line):
    """drop a // comment that is not inside a string"""
    quoted = False
    for i, ch in enumerate(line):
        if ch == '"' and (i == 0 or line[i - 1] != "\\"):
            quoted = not quoted
        elif ch == "/" and not quoted and line[i + 1:i + 2] == "/":
            return line[:i]
    return line


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.loads("\n".join(strip_comment(l) for l in f.read().split("\n")))


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack(">b", v if v < 128 else v - 256)
    def short(self, v): self.b += struct.pack(">h", v)
    def int(self, v): self.b += struct.pack(">i", v if v < 2**31 else v - 2**32)

    def utf(self, s):
        d = s.encode("utf-8")   # CJK/ASCII only: standard UTF-8 = Java's modified UTF-8
        self.short(len(d)); self.b += d

    def shorts(self, a, prefix=True):
        if prefix: self.short(len(a))
        for v in a: self.short(v)

    def ints(self, a, prefix=True):
        if prefix: self.short(len(a))
        for v in a: self.int(v)

    def utfs(self, a, prefix=True):
        if prefix: self.short(len(a))
        for s in a: self.utf(s)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG / MIDI
def png(w, h, pixel):
    """pixel(x, y) -> (r, g, b, a)"""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pixel(x, y))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw))) + chunk(b"IEND", b""))


def box(w, h, colour, hollow=False):
    """a filled rectangle with a darker 1-pixel frame; hollow: only a 2-pixel frame, see-through inside"""
    r, g, b = int(colour[0:2], 16), int(colour[2:4], 16), int(colour[4:6], 16)
    dark = (r // 2, g // 2, b // 2, 255)
    if hollow:
        return png(w, h, lambda x, y: (r, g, b, 255) if min(x, y, w - 1 - x, h - 1 - y) < 2 else (0, 0, 0, 0))
    return png(w, h, lambda x, y: dark if x in (0, w - 1) or y in (0, h - 1) else (r, g, b, 255))


# 3x5 digit glyphs for drawText: 0-9, 10 '%', 11 '-', 12 '+', 13 'x', 14-17 blank
GLYPHS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
          "101001010100101", "000000111000000", "000010111010000", "000101010101000"] + ["000000000000000"] * 4
GW, GH = 5, 12    # glyph cell; the glyph is the 3x5 pattern, twice as high, at (1,1): 3 wide, as the menus step digits by 5


def font_png():
    def px(x, y):
        g, cx, cy = x // GW, x % GW - 1, (y - 1) // 2
        on = 0 <= cx < 3 and 0 <= cy < 5 and x % GW >= 1 and y >= 1 and GLYPHS[g][cy * 3 + cx] == "1"
        return (255, 255, 255, 255) if on else (0, 0, 0, 0)
    return png(GW * len(GLYPHS), GH, px)


def silent_mid():
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x2F, 0x00])  # tempo, 480 ticks, end
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


# ---------------------------------------------------------------- art
ICON_COLOURS = 32


def build_art(art):
    images = []          # [(name, png bytes)]
    sprites = []         # [(image id, x, y, w, h)]
    sprite_id = {}
    for name, w, h, colour, *hollow in art["images"]:
        sprite_id[name] = len(sprites); sprites.append((len(images), 0, 0, w, h))
        images.append((name, box(w, h, colour, hollow == ["hollow"])))
    font = len(images); images.append(("font", font_png()))
    for g in range(len(GLYPHS)):
        sprite_id["glyph%d" % g] = len(sprites); sprites.append((font, g * GW, 0, GW, GH))
    for i in range(ICON_COLOURS):
        hue = i * 360 // ICON_COLOURS
        r, g, b = [int(127 + 120 * __import__("math").cos((hue - o) * 3.14159 / 180)) for o in (0, 120, 240)]
        sprite_id["icon%d" % i] = len(sprites); sprites.append((len(images), 0, 0, 12, 12))
        images.append(("icon%d" % i, box(12, 12, "%02x%02x%02x" % (r, g, b))))
    image_id = {n: i for i, (n, _) in enumerate(images)}

    # values[]: hit boxes, the first word carries the box count in bits 31..27
    values, box_index = [], []
    for boxes in art["hitboxes"]:
        box_index.append(len(values))
        for k, (x1, y1, x2, y2) in enumerate(boxes):
            values.append((len(boxes) << 27 if k == 0 else 0) | (x1 + 512) << 16 | (y1 + 512))
            values.append((x2 + 512) << 16 | (y2 + 512))

    def part(s, dx, dy):
        return sprite_id[s] << 20 | (dx + 512) << 10 | (dy + 512)

    def marker(delay, box):   # 0xFF top byte: frame delay, hit-box index, no data word (255)
        return 0xFF << 24 | delay << 19 | box << 8 | 255

    # generated layouts
    gen = {}
    gen["font"] = [("glyph%d" % g, 0, 0) for g in range(len(GLYPHS))]
    gen["icons17"] = [("icon%d" % (i % ICON_COLOURS), 0, 0) for i in range(17)]
    gen["icons32"] = [("icon%d" % i, 0, 0) for i in range(32)]
    gen["border"] = [("edge", 0, 0)] * 8
    gen["hud"] = [tuple(p) for p in art["hud"]]

    layouts, layout_id = [], {}
    for name, parts in list(gen.items()) + list(art["layouts"].items()):
        hit = False
        if isinstance(parts, dict):
            hit, parts = parts.get("hit", False), parts["parts"]
        words = [part(*p) for p in parts]
        if hit:
            words.append(marker(1, box_index[0]))
        layout_id[name] = len(layouts); layouts.append(words)

    def layout_images(l):
        return {sprites[w >> 20 & 4095][0] for w in layouts[l] if (w >> 24) & 255 != 255}

    tags, tag_id = [], {}
    for name, kind, speed, w, h, count, anim in art["tags"]:
        word = speed | kind << 4 | w << 16 | h << 24
        tag_id[name] = len(tags); tags.append((word, [[layout_id[l] for l in anim]] * count))

    banks = {}
    for k, frames in art["banks"].items():
        ids = [layout_id[f] for f in frames]
        lays = sorted(set(ids))
        imgs = sorted(set().union(*[layout_images(l) for l in lays]))
        banks[int(k)] = (imgs, lays, ids)
    frame_table = [[image_id[n] for n in row] for row in art["frameTable"]]
    return dict(images=images, sprites=sprites, sprite_id=sprite_id, values=values, layouts=layouts,
                layout_id=layout_id, layout_images=layout_images, tags=tags, tag_id=tag_id, banks=banks,
                frame_table=frame_table)


# ---------------------------------------------------------------- data sets
def build_tables(tables):
    out, offsets = Out(), []
    for k in range(9):
        t = tables[str(k)]
        if isinstance(t["columns"], str):                        # "@7": same as data set 7
            t = dict(t, columns=tables[t["columns"][1:]]["columns"], rows=tables[t["rows"][1:]]["rows"])
        cols = t["columns"]
        names = [c[0] for c in cols]
        for r in t["rows"]:
            for key in r:
                if key != "id" and key not in names:
                    sys.exit("table %d: unknown column %s" % (k, key))
        rows = []
        for r in t["rows"]:
            if "id" in r:
                while len(rows) < r["id"]:
                    rows.append(t["filler"])
            rows.append(r)
        strs = [c[0] for c in cols if c[1] == "s"]
        ints = [c[0] for c in cols if c[1] == "i"]
        offsets.append(len(out.b))
        out.short(len(cols)); out.short(len(rows))
        out.utfs(names, False)
        # header: width 32 | offset 0 | slot | kind (0 = string, 1 = int)
        out.ints([strs.index(n) << 8 if c == "s" else 0x20000001 | ints.index(n) << 8 for n, c in cols], False)
        out.short(len(strs)); out.short(len(ints))
        for r in rows:
            out.utfs([str(r.get(n, "")) for n in strs], False)
            out.ints([int(r.get(n, 0)) for n in ints], False)
    return out.b, offsets


# ---------------------------------------------------------------- maps
KINDS = {"talk": 7, "bump": 4, "yes": 9, "no": 10}
GIVE = {"gold": 0, "equip": 1, "item": 2, "material": 3}


def command(c):
    kind, trig, op, a = KINDS.get(c[0], c[0]), c[1], c[2], c[3:]
    head = kind << 28 | trig << 24

    def cmd(opcode, body):
        return [head | opcode << 20 | body]
    if op == "say":
        a = a + [0] * (4 - len(a))
        return cmd(0, a[0] << 14 | a[1] << 10 | a[2] << 4 | a[3])
    if op == "goto":
        return cmd(1, 0 << 18 | a[0] << 10) + cmd(1, 1 << 18 | a[1] << 10 | a[2] << 2 | a[3])
    if op == "setstate":
        return cmd(3, a[0] << 12 | a[1] << 5 | a[2])
    if op == "shop":
        return cmd(4, 1 << 17 | a[0] << 10 | a[1] << 5 | 15)
    if op == "tutorial":
        return cmd(4, 2 << 17 | a[0] << 10 | 15)
    if op == "inn":
        return cmd(4, 7 << 17 | 15)
    if op == "give":
        return cmd(6, GIVE[a[0]] << 18 | a[1] << 10 | (a[2] + 500))
    if op == "exp":
        return cmd(7, a[0])
    if op == "task_offer":
        return cmd(10, 1 << 16 | a[0] << 10 | 1 << 2)
    if op == "task_status":
        return cmd(10, 1 << 16 | a[0] << 10 | a[1] << 2)
    if op == "task_check":
        return cmd(10, 4 << 16 | a[0] << 10 | a[1] << 2 | a[2])
    if op == "task_add":
        return cmd(10, 3 << 16 | a[0] << 10 | a[1] << 2)
    if op == "ask":
        return cmd(11, a[0] << 17)
    if op == "choose":
        return cmd(12, a[0] << 14)
    sys.exit("unknown script op " + op)


# cell word: tile 0-5 | object 6-11 | unit type 12-17 | unit parameter (script group) 18-24 | unit table row 25-31
SHIFTS, MASKS = [0, 6, 12, 18, 25], [63, 63, 63, 127, 127]


def build_map(m, art):
    tiles = [t[0] for t in m["tiles"]]
    objects, units = m["objects"], m["units"]
    grid = m["grid"]
    h, w = len(grid), len(grid[0])
    cells = []
    for y, line in enumerate(grid):
        if len(line) != w:
            sys.exit("map %s: row %d is not %d wide" % (m["name"], y, w))
        row = []
        for ch in line:
            e = m["legend"][ch]
            v = [tiles.index(e["tile"]) + 1, objects.index(e["object"]) + 1 if "object" in e else 0,
                 units.index(e["unit"]) + 1 if "unit" in e else 0, e.get("group", 0), e.get("row", 0)]
            row.append(sum(x << s for x, s in zip(v, SHIFTS)))
        cells.append(row)
    tag_ids = [art["tag_id"][n] for n in objects], [art["tag_id"][n] for n in units]
    lays = sorted({l for t in tag_ids[0] + tag_ids[1] for anim in art["tags"][t][1] for l in anim})
    imgs = {art["sprites"][art["sprite_id"][t[1]]][0] for t in m["tiles"]}
    imgs = imgs.union(*[art["layout_images"](l) for l in lays])
    imgs = sorted(imgs.union(*art["frame_table"]))                # substitute images (weapon looks) too
    groups = [(s["texts"], [w for c in s["commands"] for w in command(c)]) for s in m["scripts"]]
    o = Out()
    o.utf(m["name"])
    o.shorts(imgs); o.shorts(lays)
    o.utfs(groups[0][0]); o.ints(groups[0][1])
    o.b += bytes([0] + SHIFTS + [16, 0, 16, 0, 16, 16])          # header: shifts at [1..5], steps [6..9], tile w/h
    o.ints(MASKS, False)
    o.short(len(tiles))
    for t in m["tiles"]:
        o.short(art["sprite_id"][t[1]]); o.short(t[2])           # sprite id, attributes (bits 0-3 = blocked)
    o.shorts(tag_ids[0]); o.shorts(tag_ids[1])
    o.short(len(groups) - 1)
    for texts, cmds in groups[1:]:
        o.utfs(texts); o.ints(cmds)
    o.byte(w); o.byte(h)
    for row in cells:
        o.ints(row, False)
    return o.b


# ---------------------------------------------------------------- texts
def build_texts():
    t = load("texts.json")
    n = max(int(k) for k in t) + 1
    texts = [""] * n
    for k, v in t.items():
        if v == "@messages.txt":
            msgs = {}
            for line in open(os.path.join(DATA, "messages.txt"), encoding="utf-8"):
                m = re.match(r"(\d+) (.*)", line.rstrip("\n"))
                if m:
                    msgs[int(m.group(1))] = m.group(2)
            v = [msgs.get(i, "#%d" % i) for i in range(105)]
        texts[int(k)] = "\n".join(v) if isinstance(v, list) else v
    return texts


# ---------------------------------------------------------------- main
def main():
    art = build_art(load("art.json"))
    for i, (name, data) in enumerate(art["images"]):
        write("%d.png" % i, data)
    write("cover.png", box(240, 320, "283050"))
    write("logo/last.png", box(120, 60, "c08020"))
    for i in range(11):
        write("%d.mid" % i, silent_mid())

    frames = Out(); frame_offsets = []
    for l in art["layouts"]:
        frame_offsets.append(len(frames.b)); frames.ints(l)
    write("resFrame.bin", frames.b)

    ui = Out(); bank_offsets = []
    for k in range(max(art["banks"]) + 1):
        bank_offsets.append(len(ui.b))
        imgs, lays, ids = art["banks"].get(k, ([], [], []))
        ui.shorts(imgs); ui.shorts(lays); ui.shorts(ids)       # file order: images, layouts, frame list
    write("resUI.bin", ui.b)

    data, set_offsets = build_tables(load("tables.json"))
    write("resDataSets.bin", data)

    maps = sorted(int(f[:-5]) for f in os.listdir(os.path.join(DATA, "maps")) if f.endswith(".json"))
    if maps != list(range(len(maps))):
        sys.exit("maps must be numbered 0..n-1")
    for k in maps:
        write("resmap%d.bin" % k, build_map(load("maps/%d.json" % k), art))

    r = Out()
    rows = [[], set_offsets, [], list(range(len(art["images"]))), bank_offsets, maps, frame_offsets]
    r.int(len(rows) << 24)                                       # row count, no extras (bit 23 clear)
    for row in rows:
        r.ints(row)
    r.utf("makedata 1")
    r.utfs(build_texts())
    r.ints([15 << 28])                                           # global script: one command that never runs
    r.ints(art["values"])
    r.short(0)                                                   # unused short array
    r.short(len(art["sprites"]))
    for img, x, y, w, h in art["sprites"]:
        r.int(img << 22 | (x + 1024) << 11 | (y + 1024)); r.int(0 << 24 | w << 12 | h)
    r.short(len(art["tags"]))
    for word, anims in art["tags"]:
        r.int(word); r.byte(len(anims))
        for a in anims:
            r.shorts(a)
    r.short(len(art["frame_table"]))
    for row in art["frame_table"]:
        r.shorts(row)
    write("res.png", r.b)
    print("images %d, sprites %d, layouts %d, tags %d, banks %d, maps %d -> %s" % (
        len(art["images"]), len(art["sprites"]), len(art["layouts"]), len(art["tags"]), len(bank_offsets),
        len(maps), OUT))


if __name__ == "__main__":
    main()
