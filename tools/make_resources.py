#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder images /0../36,
block 37 (an empty MIDI tune), block 38 (game-wide script), blocks 39.. (room scripts) and
block 52 (tables, tiles, actors and rooms), in the formats that GameView.loadLevelResources and
GameView.loadScript read.
Run: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")

# Placeholder images: (width, height), one flat colour each; none is drawn art.
SIZES = {0: (126, 19), 1: (25, 50), 2: (30, 34), 3: (25, 50), 5: (25, 58), 6: (45, 49), 7: (120, 80),
         8: (48, 7), 9: (25, 61), 10: (24, 32), 11: (85, 34), 12: (84, 47), 13: (175, 126), 14: (25, 25),
         15: (23, 130), 16: (76, 20), 17: (176, 220), 28: (7, 5), 29: (9, 9), 30: (11, 18), 31: (50, 75),
         32: (120, 80), 33: (125, 150), 34: (5, 14), 35: (75, 63), 36: (6, 10)}
for digit in range(18, 28):
    SIZES[digit] = (10, 14)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Block:
    """Big-endian writer for PenguinReloaded.read*Array; a length of 0 reads as null."""
    def __init__(self):
        self.data = b""

    def short(self, v):
        self.data += struct.pack(">h", v)

    def byte(self, v):
        self.data += struct.pack(">B", v & 0xff)

    def shorts(self, a, depth=1):
        self.short(len(a) if a else 0)
        for v in a or []:
            self.short(v) if depth == 1 else self.shorts(v, depth - 1)

    def bytes_(self, a, depth=1):
        self.short(len(a) if a else 0)
        for v in a or []:
            self.byte(v) if depth == 1 else self.bytes_(v, depth - 1)

    def save(self, index):
        with open(os.path.join(OUT, str(index)), "wb") as f:
            f.write(struct.pack(">i", len(self.data)) + self.data)


# Tiles: number -> (definition row + 325, type, target, link, switch id, push x, push y,
# spring x, spring y, spring time, flags). Type 2 blocks, 99 is the pipe; a teleporter has type -2
# too, as Actor.decayImpulse keeps an actor marked as teleported only on a tile of type -2.
EMPTY = (375, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0)
TILES = {1: (375, 2, -1, -1, -1, 0, 0, 0, 0, 0, 0),       # wall; sets the zoom (25 px wide)
         3: (379, 2, -1, -1, -1, 0, 0, 0, 0, 0, 1),       # one-way platform
         4: (405, 0, -1, -1, -1, 0, 0, 0, 0, 0, 2),       # grapple tile
         5: (383, 2, -1, -1, -1, 0, 0, 0, 60, 400, 0),    # spring
         6: (398, 2, -1, -1, 12, 8, 0, 0, 0, 0, 0x1c),    # conveyor to the right
         7: (399, 2, -1, -1, 12, -8, 0, 0, 0, 0, 0x1c),   # conveyor to the left
         8: (390, 2, -1, -1, 12, 0, 0, 0, 0, 0, 0),       # switch (flag 12 flips the conveyors)
         9: (420, -2, -2, 10, -1, 0, 0, 0, 0, 0, 0),      # teleporter to tile 10
         10: (422, -2, -2, 9, -1, 0, 0, 0, 0, 0, 0),      # teleporter to tile 9
         11: (424, 0, 3, -1, -1, 0, 0, 0, 0, 0, 0),       # leads to room 4 (index 3)
         12: (428, 99, -1, -1, -1, 0, 0, 0, 0, 0, 0),     # the blue pipe
         18: (412, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0),      # particles
         33: (394, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0),      # alert trigger
         37: (381, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0)}      # exit door
TILE_CHARS = {".": 0, "#": 1, "-": 3, "g": 4, "s": 5, ">": 6, "<": 7, "k": 8, "t": 9, "T": 10,
              "x": 11, "p": 12, "~": 18, "a": 33, "E": 37}

# Actor rows by phase: state, size x, size y (x10000), sequence, switch id, then per state:
# 0: speed; 5: bumped, mode, draws path, strikes, spawn phase;
# 3: spawn delay (x100 ms), health, sub state, -, spawn phase, -, -, ready, reserve, mode.
PHASES = [[0, 20, 30, 363, -1, 1500],                              # 0 Leo
          [0, 10, 10, 365, -1, 3000],                              # 1 grapple cursor
          [0, 0, 5, 369, 10, 6000],                                # 2 Flex, the whip
          [5, 30, 30, 368, -1, 0, 2, 0, 0, -1],                    # 3 crate
          [5, 30, 30, 367, -1, 0, 2, 0, 0, -1],                    # 4 crate
          [5, 15, 15, 366, -1, 0, 2, 0, 0, -1],                    # 5 metal scrap
          [3, 25, 35, 370, 20, 0, 2, 0, 0, -1, 0, 0, 1, 0, 1],     # 6 walking penguin
          [3, 25, 35, 371, 20, 0, 2, 0, 0, -1, 0, 0, 1, 0, 0],     # 7 standing penguin
          [3, 20, 20, 372, -1, 20, 100, 0, 0, 5, 0, 0, 0, 0, 0]]   # 8 scrap spawner
# A path is steered to from where its walker spawned, a tile's centre, so penguins are a tile high.
WAYPOINTS = [[[-35, 0], [35, 0]]]  # path 0: one tile either way (a tile is 35 x 10000 units)
PATH_SPEEDS = [2000]

# Rooms, top row first: name string, tiles, spawns (column, row from the bottom, phase, path).
ROOMS = [(89, ["############",
               "#..........#",
               "#..~.......#",
               "#..........#",
               "#E.......a.#",
               "#####p######"], [(2, 1, 0, 0), (4, 1, 3, 0)]),
         (90, ["############",
               "#..........#",
               "#--........#",
               "#..........#",
               "#..........#",
               "#..........#",
               "#s##########"], [(3, 3, 0, 0), (6, 1, 7, 0), (9, 1, 6, 0)]),
         (91, ["##############",
               "#............#",
               "#.....g......#",
               "#.........T.x#",
               "#........#####",
               "#.g....t.....#",
               "##############"], [(2, 1, 0, 0)]),
         (92, ["##############",
               "#............#",
               "#............#",
               "#............#",
               "#............#",
               "#...k........#",
               "#<<<#>>>>>>p>#"], [(2, 1, 0, 0), (7, 4, 8, 0)]),
         ] + [(name, None, [(2, 1, 0, 0), (4, 1, 3 + name % 2, 0)]) for name in range(93, 102)]
# Room start: hold seconds, scrap quota, alert seconds; then the dialogue (string, portrait, side).
LEO, FLEX = 56, 58
ROOM_STARTS = [((2, 5, 8), [(25, LEO, 0), (26, FLEX, 1)]),
               ((2, 9, 20), [(31, FLEX, 1), (30, FLEX, 1)]),
               ((2, 9, 20), [(43, FLEX, 1), (48, FLEX, 1)]),
               ((2, 3, 20), [(32, LEO, 0), (33, FLEX, 1), (77, FLEX, 1)]),
               ] + [((2, 5, 20), [(line, LEO + line % 2 * 2, line % 2)]) for line in range(50, 59)]
# Drawn in every room: HUD, alert digits, prompts, results icons, Leo, cursor, Flex, portraits.
PRELOAD = [97, 255] + list(range(245, 255)) + list(range(18, 28)) + [34, 243, 244, 310, 363, 365, 369, LEO, FLEX]


def runs(grid):
    out = [len(grid), len(grid[0])]
    flat = [v for row in grid for v in row]
    i = 0
    while i < len(flat):
        j = i
        while j < len(flat) and flat[j] == flat[i] and j - i < 32000:
            j += 1
        out += [j - i, flat[i]]
        i = j
    return out


def script(events):
    """events: {event id: [(arg, actions)]}, on page 0, with no conditions; actions are encoded bytes."""
    triggers, handlers = [], []
    for event, codes in events.items():
        triggers.append(event)
        handlers.append([[arg, -1, -1, -1, 0, len(actions)] + [b for a in actions for b in a] for arg, actions in codes])
    block = Block()
    block.shorts([[triggers], None], 3)
    block.bytes_([[handlers], None], 5)
    return block


def set_var(index, value):
    return [2, index, 0, value]


def message(text, image, side):
    return [3, text >> 8, text & 0xff, image >> 8, image & 0xff, side]


def toggle_flag(flag, first, second):
    return [1, flag >> 8, flag & 0xff, first, second]


def main():
    os.makedirs(OUT, exist_ok=True)
    for i in range(37):
        w, h = SIZES.get(i, (8, 8))
        with open(os.path.join(OUT, str(i)), "wb") as f:
            f.write(png(w, h, ((i * 67) % 256, (i * 131 + 60) % 256, (i * 29 + 120) % 256)))
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    with open(os.path.join(OUT, "37"), "wb") as f:
        f.write(struct.pack(">i", len(midi)) + midi)
    # Game-wide script: the last penguin of a room gone
    script({20: [(-1, [message(74, FLEX, 1)])]}).save(38)
    levels, spawn_lists = [], []
    for room, (name, tiles, spawns) in enumerate(ROOMS):
        tiles = tiles or ROOMS[0][1]
        grid = [[TILE_CHARS[c] for c in row] for row in reversed(tiles)]
        actors = [[-1] * len(grid[0]) for _ in grid]
        paths = [[0] * len(grid[0]) for _ in grid]
        for col, row, phase, path in spawns:
            actors[row][col], paths[row][col] = phase, path
        levels.append(runs(grid) + runs(actors) + runs(paths))
        used = sorted({TILES.get(t, EMPTY)[0] for row in grid for t in row})
        spawn_lists.append(used + sorted({PHASES[s[2]][3] for s in spawns}))
        (hold, quota, alert), lines = ROOM_STARTS[room]
        script({2: [(3, [set_var(1, hold), set_var(2, quota), set_var(3, alert)] + [message(*l) for l in lines])],
                12: [(10, [toggle_flag(12, 5, 0)])]}).save(39 + room)
    block = Block()
    block.shorts(None, 2)
    block.shorts(None, 3)
    block.shorts(PRELOAD)
    block.shorts(WAYPOINTS, 3)
    block.bytes_(None)
    block.shorts(PATH_SPEEDS)
    block.shorts(PHASES, 2)
    block.shorts([0, 6, 2])  # pool sizes: room actors (per room in the code), spawned, cursor and Flex
    block.shorts([39 + r for r in range(len(ROOMS))])
    block.shorts([r[0] for r in ROOMS])
    block.shorts(levels, 2)
    block.shorts(spawn_lists, 2)
    block.bytes_(None)
    block.shorts(None, 2)
    block.shorts(None, 2)
    table = [TILES.get(t, EMPTY) for t in range(38)]
    for column in range(11):
        values = [row[column] for row in table]
        block.shorts(values) if column in (0, 1, 2, 3, 4, 9) else block.bytes_(values)
    block.save(52)


if __name__ == "__main__":
    main()
