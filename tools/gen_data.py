#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources (run from anywhere).

The layouts are those that Arena (loadConfig, loadScenes, loadAnimations, loadScript),
Animation.load, SpriteSheet.load and TileMap.loadLevel read. Every image is a blank
placeholder: one flat colour, as large as the code cuts from it.
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def write(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def shorts(*values):
    return struct.pack(">%dh" % len(values), *values)


# --- animations: (frames, ticks, attack frame or -1, step, sprite) per action -------------------
def animation(actions, sprites, rgb):
    out = shorts(len(actions)) + shorts(*[a[0] for a in actions])
    for frames, ticks, attack, step, sprite in actions:
        for f in range(frames):
            out += struct.pack(">Hh", sprite | ticks << 10 | (0x8000 if f == attack else 0), step)
    image = png(max(w for w, h in sprites), max(h for w, h in sprites), rgb)
    out += shorts(len(sprites)) + b"".join(shorts(w, h) for w, h in sprites)
    out += shorts(*[0] * 2 * len(sprites)) + struct.pack(">i", len(image)) + image
    return out

IDLE, WALK, HURT = (2, 4, -1, 0, 0), (2, 3, -1, 0, 0), (2, 3, -1, 0, 0)
hero = ([IDLE] * 3 + [WALK] * 3 + [(3, 2, 1, 0, 0)] * 3 + [HURT] * 3 + [(3, 2, 1, 2, 0)] * 3
        + [(3, 4, -1, 0, 0)] * 3 + [(6, 1, 2, 8, 0)] * 3 + [(4, 2, 1, 0, 0)] + [(3, 2, 1, 0, 0)] * 3
        + [(2, 1, -1, 0, 1)] * 5 + [(1, 1, -1, 0, 1)] + [(3, 1, -1, 0, 1)] * 8 + [(2, 1, -1, 0, 1)] * 3
        + [(4, 2, -1, 0, 2), (2, 2, -1, 0, 2)])
enemy = ([IDLE] * 3 + [WALK] * 3 + [(3, 3, 1, 0, 0)] * 3 + [HURT] * 3 + [(2, 2, -1, 0, 1)] * 3
         + [(3, 4, -1, 0, 0), (2, 2, -1, 0, 1)])
BODY, EFFECT = (16, 24), (12, 12)
ANIMS = [
    animation(hero, [BODY, EFFECT, (24, 24)], (40, 80, 220)),        # 0 the hero on foot
    animation(hero, [(24, 24), EFFECT, (28, 28)], (60, 140, 255)),   # 1 the hero on horseback
    animation([(1, 10, -1, 0, 0)] * 4, [(30, 30)], (230, 200, 80)),  # 2 portraits and moods
    animation(enemy, [BODY, EFFECT], (200, 40, 40)),                 # 3 soldier
    animation(enemy, [(20, 28), EFFECT], (150, 40, 170)),            # 4 leader
    animation([(2, 5, -1, 0, 0)] * 5, [BODY], (60, 170, 60)),        # 5 villager, banner
    animation([(2, 3, -1, 0, 0), (3, 2, 1, 0, 0)], [(32, 16)], (140, 100, 50)),  # 6 platform
]

# --- types: anim, draw group, flags (1 enemy, 2 respawns, 4 stands firm, 8 platform,
# 0x10 trigger area, 0x20 the hero)
TYPES = [(5, 1, 0), (2, 0, 0), (5, 0, 0x10), (0, 2, 0x20), (1, 2, 0x20), (3, 2, 1), (3, 2, 3),
         (4, 2, 5), (6, 0, 8)]
NPC, PORTRAIT, AREA, HERO, SOLDIER, RESPAWN, LEADER, PLATFORM = 0, 1, 2, 3, 5, 6, 7, 8
SHARED_COUNT = 4  # shared script sets: 0 and 1 capture points, 2 all captured, 3 death ends the stage


def entry(kind, x, y, flags=0, script=-1, state=0, w=0, h=0, facing=3, params=()):
    e = [kind, 0, flags, 0, 0, script, TYPES[kind][0], state, x * 16 + 8, y * 16 + 8, w, h, 0, 0, facing]
    return e + list(params) + [0] * (24 - 15 - len(params))

# width and reach, charge box, life, attack, defence, cooldown (10 / n s), speed; a respawning
# soldier's speed is also the index of its spawner entry, which must stay: entry 2
SOLDIER_STATS = (16, 16, 96, 96, 40, 12, 2, 5, 2)
# the challenge's soldiers fall to one blow, wound by 1 and strike every 10 s, only when close
RECRUIT_STATS = (16, 20, 32, 32, 13, 6, 2, 1, 2)

def soldier(x, y, respawn=False, params=SOLDIER_STATS):
    return entry(RESPAWN if respawn else SOLDIER, x, y, params=params)

# the leader keeps to its ground and strikes every 10 s, so that a hero of level 1 (life 80,
# attack 15, defence 5) can beat it even with soldiers about; it still outlasts them
def leader(x, y):
    return entry(LEADER, x, y, script=3, params=(20, 20, 48, 48, 50, 13, 3, 1, 2))

def area(x, y, script=-1, w=32, h=32):
    return entry(AREA, x, y, flags=0, script=script, w=w, h=h)


def stage(level, capture, boss_name=None, extra=()):
    """Entry 0 the hero, 1 a villager, 2 the controller (and spawner), then the stage's own."""
    scenes = [entry(HERO, 2, 2, flags=1 | 128, facing=1, params=(1, 4)),
              entry(NPC, 4, 6, flags=128, script=SHARED_COUNT if level in (0, 1) else -1, w=16, h=16),
              area(0, 0, script=2 if capture else -1, w=0, h=0)]
    if capture:
        scenes += [area(15, 3, 0), entry(NPC, 15, 3), area(15, 12, 1), entry(NPC, 15, 12)]
    else:
        scenes += [leader(16, 8)]
    scenes += [soldier(10, 5), soldier(11, 11), soldier(8, 9, True)]
    return scenes + list(extra)

SCENES = [stage(0, True), stage(1, True), stage(2, False), stage(3, True), stage(4, False),
          stage(5, True, extra=[entry(PLATFORM, 9, 2, params=(2, 10, 64))]), stage(6, False),
          stage(7, True), stage(8, False), stage(9, True), stage(10, False),
          [entry(HERO, 12, 12, flags=1 | 128, facing=1, params=(1, 4)), entry(NPC, 4, 6),
           area(0, 0, w=0, h=0)] + [soldier(x, y, True, RECRUIT_STATS) for x, y in
                                    ((3, 3), (20, 3), (3, 20), (20, 20), (12, 3), (3, 12), (20, 12), (12, 20))]]
# stage 7's controller changes to stage 8 by script instead of ending
SCENES[7][2][5] = SHARED_COUNT

# --- maps: 20 x 16 tiles (stage 11: 24 x 24), obstacles in layer 2 (tile 1 is left blank)
def level_map(level):
    cols, rows = (24, 24) if level == 11 else (20, 16)
    ground, marks, walls = [0] * cols * rows, [-1] * cols * rows, [-1] * cols * rows
    for x, y in ((6, 2), (6, 3), (6, 4), (13, 7), (13, 8), (7, 12), (8, 12)):
        ground[y * cols + x], walls[y * cols + x] = -1, 1
    return struct.pack(">hhbbb", cols, rows, 16, 16, 3) + struct.pack(">%db" % (3 * cols * rows), *(ground + marks + walls))

# --- scripts: a trigger, its tests and its commands
def cond(trigger, *tests):
    return bytes([trigger, len(tests)]) + b"".join(tests)

def flag_is(index, value, op=2):
    return struct.pack(">bhbh", 4, index, op, value)

def option_is(n):
    return struct.pack(">bh", 8, n)

FMT = {0: ">bbb", 1: ">hhhb", 2: ">bhhb", 3: ">hhhb", 4: ">h", 5: ">hb", 6: ">hhb", 10: ">bh",
       11: ">hhbh", 12: ">hhb", 14: ">b", 15: ">hh", 16: ">hh"}

def script(*commands):
    return bytes([len(commands)]) + b"".join(bytes([c[0]]) + struct.pack(FMT[c[0]], *c[1:]) for c in commands)

CAPTURED, DONE = "[prompt]据点已占领!", "[prompt]全部据点已占领!"
SHARED = ([[(cond(0, flag_is(0, 0)), script((15, 0, 1), (10, 1, 0)))],
           [(cond(0, flag_is(1, 0)), script((15, 1, 1), (10, 1, 0)))],
           [(cond(3, flag_is(0, 1), flag_is(1, 1)), script((10, 1, 1), (14, 16)))],
           [(cond(2), script((14, 16)))]], [CAPTURED, DONE])
# stage 0: a villager talks, with every sign, and offers a choice
TALK = ([[(cond(1, flag_is(5, 0)), script((10, 1, 0), (10, 1, 1), (10, 2, 2))),
          (cond(3, option_is(1)), script((15, 5, 1), (0, 1, 1, 0), (10, 1, 3)))]],
        ["[left=0=0]关羽：老乡，[/n]前方可有敌军？",
         "[right=-1=1]村民：[smile=0]将军来得正好！[color=ff0000]黄巾贼[color=0x000000]就在前面的营寨里，抢走了全村的粮食，[font=1]请小心[font=0]。",
         "要我带路吗？[/n]好，带路[/n]不必了",
         "[right=-1=2][smile=1]请随我来！"])
# stage 1: a messenger runs off while the camera looks ahead, then the screen fades
RUN = ([[(cond(0, flag_is(6, 0)), script((15, 6, 1), (14, 12), (10, 1, 0), (1, 1, 10, 4, 3),
                                          (3, 0, -15, -8, 0), (16, 0, 14), (3, 0, 0, -1, 0), (14, 14),
                                          (16, 0, 20), (4, 1), (14, 15), (14, 13)))]],
       ["[right=-1=3]报！前方发现敌营，小人先去探路！"])
# stage 7: once both points are taken the army marches on to stage 8
MARCH = ([[(cond(3, flag_is(0, 1), flag_is(1, 1)), script((10, 1, 0), (14, 14), (16, 0, 20), (2, 8, 2, 2, 1), (14, 15)))]],
         [DONE])
NONE = ([], [])
LEVEL_SCRIPTS = [TALK, RUN, NONE, NONE, NONE, NONE, NONE, MARCH, NONE, NONE, NONE, NONE]


def table(entries):
    body, offsets = b"", [0]
    for e in entries:
        body += e
        offsets.append(len(body))
    return shorts(len(entries)) + struct.pack(">%di" % len(offsets), *offsets) + body

def script_set(sets):
    out = shorts(len(sets))
    for triggers in sets:
        out += shorts(len(triggers))
        # the readers take two more bytes than a test chunk's stored length, one more for commands
        out += b"".join(struct.pack(">i", len(c) - 2) + c for c, s in triggers)
        out += b"".join(struct.pack(">i", len(s) - 1) + s for c, s in triggers)
    return out

def text_set(texts):
    out = shorts(len(texts))
    for t in texts:
        data = t.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def main():
    tables = [SHARED] + LEVEL_SCRIPTS
    write("res/script.bin", table([script_set(t[0]) for t in tables]) + table([text_set(t[1]) for t in tables]))
    blocks, scenes = [], b""
    for s in SCENES:
        blocks.append(len(scenes))
        body = b"".join(shorts(*e) for e in s)
        offs = [48 * i for i in range(len(s) + 1)]
        scenes += shorts(0) + struct.pack(">i", 0) + shorts(len(s)) + struct.pack(">%di" % len(offs), *offs) + body
    blocks.append(len(scenes))
    write("res/scenes.bin", scenes)
    config = bytes([len(SCENES)]) + struct.pack(">%di" % len(blocks), *blocks) + bytes([len(ANIMS)])
    config += struct.pack(">%dq" % len(SCENES), *[(1 << len(ANIMS)) - 1] * len(SCENES))
    config += bytes([len(TYPES)]) + b"".join(bytes(t) for t in TYPES)
    write("res/config.bin", config)
    offs, body = [0], b""
    for a in ANIMS:
        body += a
        offs.append(len(body))
    write("res/animation.bin", shorts(len(ANIMS)) + struct.pack(">%di" % len(offs), *offs) + body)
    for level in range(len(SCENES)):
        write("res/map%d.bin" % level, level_map(level))
    write("res/tiles.png", png(16, 16, (70, 110, 60)))
    write("res/logo.png", png(120, 60, (200, 170, 60)))
    write("res/number.png", png(60, 8, (255, 255, 255)))
    for n, hz in ((3, 660), (4, 220)):
        samples = bytes(128 + (60 if (i * hz * 2 // 8000) % 2 else -60) for i in range(800))
        write("res/sound%d.wav" % n, b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
              + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)
    for name, size, rgb in (("uitukuai", (120, 114), (90, 70, 40)), ("face", (26, 26), (230, 200, 80)),
                            ("Noname3", (108, 51), (200, 170, 120)), ("fenmian", (176, 208), (30, 50, 90)),
                            ("uifont", (78, 13), (90, 90, 90))):
        write("UIres/%s.png" % name, png(size[0], size[1], rgb))

main()
