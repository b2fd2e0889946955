#!/usr/bin/env python3
"""Generate the placeholder resources of IMARPG3 into src/main/resources/ (jar root).

    python3 tools/make_resources.py          (deterministic; no external libs)

FILES
  anim.bin      animation records 0,1,2,3,4,5,6,7,8,9,12 then 0xFF (format: loadTileset)
  LOGO          splash logo (anim 12)            splashAnim  title background 128x338
  png0 hero (anim 0)  png1 battle effects (1)  png2 UI: icons/arrow/+/-/digits/"/" (2)
  png4 map objects: chest, save crystal, portal (anims 4 and 3)  png5 NPCs (5)
  png6 slime (6)  png7 bat (7)  png8 hero in battle (8)  png9 emote bubble (9)
  0.pak  entry 0: 7 tables: 2 enemies, 46 hero levels, 13 items, 13 skills, 2 formations,
         42 status rows, 4 equipment pieces
  1.pak  entry 0: 355 global texts (ids 0..354);  entry 1: texts of level 0;  entries 2..13 empty;
         entry 14: texts of level 13  (level L reads entry L+1)
  2.pak / 3.pak  entry L = map number + actors / scripts of level L: entries 0 and 13 filled, 1..12 empty
  4.pak  entry 0: tileset 64x16 (tile 0 grass, 1 wall, 2 path, 3 water)
  5.pak  entry 0: battle backdrop 128x84       music.pak  entries 0..1: format-0 MIDI files
  map13.bin (level 13, 26x16 tiles)   map0.bin (level 0, 12x10 tiles): 3 layers ground/overlay/collision

LEVEL 13 "village" (new game), map13.bin. One char = one 16x16 tile; actor/hero pixel = (16*tx+8, 16*ty+12).
    ##########################   # wall (collision)   ~ water (collision)   , path   . grass
    #........P........#......#   P portal   (9,1)  px (152,28)   actor 8
    #........,........#......#
    #........r........#......#   r where the hero lands when coming back from level 0: (152,60)
    #........,........#......#
    #..M..I..,..E..S..#......#   M merchant (3,5) actor 0  I inn (6,5) 1  E elder (12,5) 2  S save crystal (15,5) 3
    #........,........#......#
    #,,,,,,,,,,,,,,,,,,,,,,,,#   road through the gap in the fence (x=18, rows 7-8)
    #........,...............#
    #..C.....G.....X..#......#   C chest (3,9) actor 4   G guard (9,9) 5   X stranger/SMS (15,9) 6
    #........,........#......#
    #..~~~...,........#......#
    #..~~~...,........#....B.#   B roaming bat (23,12) px (376,204) actor 7 (chases within 50 px)
    #........@........#......#   @ hero start (9,13) px (152,220)
    #.................#......#
    ##########################
  scripts of level 13 (3.pak entry 13):
    0 init  (type 4)  op28 hero control; op53 tracks 0/1; op58(0); op47 backdrop 0; var184=1 (SMS store on
                      left soft key); op12 every actor to its 2.pak pose (sets lastPose too);
                      op35 wares/loot/formations; op34 bat chases; first visit (var21==0):
                      op5 hero to (152,220), op19 +100 gold, op20 teach skill 0; chest already open -> op12 pose 2
    1 wipe in (type 0): op18(2) uncovers the screen a portal's op18(1) covered
    2 intro (type 0, once per game, var22) op14(1) waits for the wipe; story text, op16 choice (var20) "help?" -> help text / "let's go"
    3 merchant M talk: text, op40 shop (potion 0, ether 1, wooden sword 13, cloth 15)
    4 inn I      talk: text, op46 full heal, text
    5 elder E    talk: op37 "!" bubble; first time (var23==0): text, op26 add quest 0 (text 142); else text
    6 crystal S  talk: text, op54(4) save menu
    7 chest C    talk (actorType 10): op40 loot 50 gold + item 2 + equip 16 once (var24), else "empty"
    8 guard G    talk: text, op21 battle formation 0 (escape ok, loss safe), text by var183 (1 = lost)
    9 stranger X talk: text, op55(2) SMS offer "10000 gold"
   10 portal P   touch: op18(1) wipe out, op4 warp to level 0 at (104,92) facing down
LEVEL 0 "outskirts", map0.bin:                    scripts of level 0 (3.pak entry 0):
    ############                                     0 init (type 4): op28 hero control, op58(1) map-name
    #..........#                                       banner (text 207), op53 track 0 / battle 1, op12 poses
    #.....P....#   P portal (6,2) px (104,44) actor 1 1 wipe in: op18(2); 2 villager V talk: text (var25=1);
    #..........#                                       END OF THE TRIAL, second talk (var25==1): text 1,
    #..........#                                       var11=1 (trial over), op54(4) save menu, op22 title
    #.....r....#   r arrival (104,92)                3 portal P touch: op18(1) wipe out, op4 warp to
    #..V.......#   V villager (3,6) actor 0            level 13 at (152,60) facing down
    ############ (rows 7,8 as row 4)
KEY IDS  items (global id = local): 0 potion, 1 ether, 2 hi-potion, 3 revive herb, 4 herb, 5 bomb,
  6 dart, 7 elixir, 8 ration (9..12 dummy rows: only pad itemTable to 13 rows);  equipment global id =
  13 + e: 13 wooden sword (upgrades to 14 iron sword), 15 cloth, 16 amulet;  65535 = gold.
  Enemies 0 slime (anim 6), 1 bat (anim 7). Formations 0 = [slime], 1 = [bat, slime].
  Skills 0..12 (names 86..98; 0 fire learned at start, 1 heal at level 2). Quest 0 = text 142.
  Vars: 11 trial over (global: kept in the save header), 20 choice, 21 first-visit, 22 intro done,
  23 quest given, 24 chest opened, 25 villager talked to, 183 lost (game),
  184 SMS store (game). Music tracks: 0 village/title/outskirts, 1 battle.
  Level texts (script text t = global id textBaseCount + t): level 13: 0 story, 1 question, 2/3 options,
  4 help, 5 "let's go", 6 merchant, 7/8 inn, 9/10 elder, 11 crystal, 12/13/14 guard before/won/lost,
  15 stranger, 16 chest empty;  level 0: 0 villager, 1 end of the trial.  Global texts: see GLOBAL_TEXTS (ids not drawn by
  the code read "(未用N)"; 207+level = map names, 220 is both the hero name and level 13's map name).
  Other entry points: right soft key = game menu (save/load/equip/items), key 7 = quest log, left soft
  key = SMS store (var184); touching the bat sets pendingEvent (its formation) for the battle.
LOADING: level texts = 1.pak entry stageIndex+1, read by advanceLoadStep (rewindTexts(); readTexts(dataStream)) after
  the global ones; textBaseCount = 355 (global count, set by loadStep phase 3); the init script is the
  type-4 one (loadScripts sets autoScript to it); loadSoundBank(2) reads the 2 entries of /music.pak
  into graphicsTable.
"""
import os, re, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
CONSTANTS = os.path.join(ROOT, 'src', 'main', 'java', 'Constants.java')

# lowest argument count each runCommand handler reads (highest cmdParams index + 1)
LOWER = [7, 0, 0, 5, 4, 3, 2, 4, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 1, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3,
         4, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 6, 7, 6, 7, 6, 0, 1, 0, 3, 3, 3, 3, 2, 1, 1, 0, 3, 1, 2, 3]


def warn(msg):
    sys.stderr.write('make_resources: WARNING: %s\n' % msg)


def arg_counts():
    try:
        src = open(CONSTANTS, encoding='utf-8', errors='replace').read()
    except OSError:
        src = ''
    src = re.sub(r'/\*.*?\*/|//[^\n]*', '', src, flags=re.S)
    m = re.search(r'ARG_COUNTS\s*(?:\[\s*\])?\s*=\s*(?:new\s+\w+\s*\[\s*\]\s*)?\{([^}]*)\}', src)
    if not m:
        warn('no ARG_COUNTS in %s: using the lowest counts the handlers read (LOWER)' % CONSTANTS)
        return LOWER
    vals = [int(v, 0) for v in re.findall(r'-?(?:0[xX][0-9a-fA-F]+|\d+)', m.group(1))]
    for op, low in enumerate(LOWER):
        if op >= len(vals) or vals[op] < low:
            warn('ARG_COUNTS[%d] = %s, but its handler reads %d arguments' % (op, vals[op] if op < len(vals) else 'missing', low))
    return vals


def s16(v):
    return struct.pack('>h', ((v + 0x8000) & 0xFFFF) - 0x8000)


# ---------------------------------------------------------------- images
class Pic:
    """Palette image; index 0 is transparent."""
    def __init__(self, w, h, bg=None):
        self.w, self.h, self.pal, self.px = w, h, [None], bytearray(w * h)
        if bg is not None:
            self.rect(0, 0, w, h, bg)

    def rect(self, x, y, w, h, c):
        if c not in self.pal:
            self.pal.append(c)
        i = self.pal.index(c)
        x0, x1 = max(x, 0), min(x + w, self.w)
        for yy in range(max(y, 0), min(y + h, self.h)):
            if x1 > x0:
                self.px[yy * self.w + x0: yy * self.w + x1] = bytes([i]) * (x1 - x0)

    def text(self, x, y, s, c, scale=1, shadow=None):
        for dx, col in ((1, shadow), (0, c)) if shadow is not None else ((0, c),):
            for k, ch in enumerate(s):
                rows = bytes.fromhex(FONT[ch])
                for r in range(7):
                    for b in range(5):
                        if rows[r] >> (4 - b) & 1:
                            self.rect(x + (k * 6 + b) * scale + dx, y + r * scale + dx, scale, scale, col)

    def png(self):
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
        pal = b''.join(struct.pack('>I', c or 0)[1:] for c in self.pal)
        raw = b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', pal) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


FONT = {  # 5x7, one hex byte per row
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F', '3': '1F02040201110E',
    '4': '02060A121F0202', '5': '1F101E0101110E', '6': '0608101E11110E', '7': '1F010204080808',
    '8': '0E11110E11110E', '9': '0E11110F01020C', '+': '0004041F040400', '-': '0000001F000000',
    '/': '01020204080810', '!': '04040404040004', '?': '0E110102040004', 'I': '0E04040404040E',
    'M': '111B1515111111', 'A': '0E11111F111111', 'R': '1E11111E141211', 'P': '1E11111E101010',
    'G': '0E11101711110F'}
SKIN, DARK, WHITE, GOLD = 0xF0C090, 0x202020, 0xFFFFFF, 0xE8C040


def figure(p, x, body, d):
    """16x24 person facing d (0 up, 1 right, 2 down, 3 left)."""
    p.rect(x + 4, 1, 8, 8, SKIN)
    p.rect(x + 4, 1, 8, 8 if d == 0 else 3, 0x603010)
    for ex in {1: (10,), 2: (6, 9), 3: (5,)}.get(d, ()):
        p.rect(x + ex, 5, 1, 2, DARK)
    p.rect(x + 3, 9, 10, 9, body)
    p.rect(x + 4, 18, 3, 5, 0x303030)
    p.rect(x + 9, 18, 3, 5, 0x303030)


def battler(p, x, kind, v):
    """32x32 battle sprite; v: 0 idle, 1 act (moved), 2 hit (flash), 3 weak (dark)."""
    base = {6: 0x40C040, 7: 0x8040B0, 8: 0x3050D0}[kind]
    col = WHITE if v == 2 else (base >> 1) & 0x7F7F7F if v == 3 else base
    dx = -3 if v == 1 else 0
    if kind == 6:
        p.rect(x + 5 + dx, 14, 22, 16, col), p.rect(x + 9 + dx, 9, 14, 5, col)
        p.rect(x + 11 + dx, 16, 3, 3, DARK), p.rect(x + 18 + dx, 16, 3, 3, DARK)
    elif kind == 7:
        p.rect(x + 12 + dx, 10, 8, 11, col), p.rect(x + 2 + dx, 8, 10, 6, col), p.rect(x + 20 + dx, 8, 10, 6, col)
        p.rect(x + 13 + dx, 13, 2, 2, 0xFF4040), p.rect(x + 17 + dx, 13, 2, 2, 0xFF4040)
    else:
        p.rect(x + 11 + dx, 4, 10, 10, SKIN), p.rect(x + 11 + dx, 4, 10, 3, 0x603010)
        p.rect(x + 13 + dx, 8, 2, 2, DARK), p.rect(x + 10 + dx, 14, 12, 11, col)
        p.rect(x + 11 + dx, 25, 4, 6, 0x303030), p.rect(x + 17 + dx, 25, 4, 6, 0x303030)
        p.rect(x + 1 + dx, 16, 10, 2, 0xC0C0C0)


def make_images():
    img = {}
    p = Pic(64, 24)                                         # png0 hero: up, right, down, left
    for d in range(4):
        figure(p, 16 * d, 0x3050D0, d)
    img['png0'] = p
    p = Pic(96, 24)                                         # png5 NPCs facing down
    for k, c in enumerate((0xD8B020, 0x30A040, 0x8040A0, 0xC03030, 0x404040, 0x2090A0)):
        figure(p, 16 * k, c, 2)
    img['png5'] = p
    p = Pic(96, 16)                                         # png4 objects
    for k, (a, b) in enumerate(((0x8B5A2B, 0), (0x8B5A2B, 1), (0x40E0F0, 2), (0xB0F8FF, 2), (0x8030C0, 3), (0xD080FF, 3))):
        x = 16 * k
        if b == 0:
            p.rect(x + 1, 5, 14, 10, a), p.rect(x + 1, 8, 14, 1, 0x5A3A1A), p.rect(x + 7, 9, 2, 3, GOLD)
        elif b == 1:
            p.rect(x + 1, 8, 14, 7, a), p.rect(x + 1, 3, 14, 5, 0x3A2410), p.rect(x + 4, 6, 8, 2, GOLD)
        elif b == 2:
            p.rect(x + 6, 1, 4, 14, a), p.rect(x + 4, 4, 8, 8, a), p.rect(x + 7, 3, 1, 4, WHITE)
        else:
            p.rect(x + 2, 2, 12, 12, a), p.rect(x + 4, 4, 8, 8, 0x8030C0 if a != 0x8030C0 else 0xD080FF)
    img['png4'] = p
    for kind in (6, 7, 8):                                  # png6 slime, png7 bat, png8 hero in battle
        p = Pic(128, 32)
        for v in range(4):
            battler(p, 32 * v, kind, v)
        img['png%d' % kind] = p
    p = Pic(96, 24)                                         # png1 effects: cursor, hit, heal, fire
    for y in range(8):
        p.rect(8 + y // 2, 4 + y, 8 - y // 2 * 2, 1, 0xFFE020)
    p.rect(24 + 10, 2, 4, 20, 0xFFFF80), p.rect(24 + 2, 10, 20, 4, 0xFFFF80), p.rect(24 + 8, 8, 8, 8, WHITE)
    p.rect(48 + 9, 3, 6, 18, 0x40FF60), p.rect(48 + 3, 9, 18, 6, 0x40FF60)
    p.rect(72 + 5, 8, 14, 14, 0xFF6010), p.rect(72 + 8, 3, 8, 8, 0xFFA020), p.rect(72 + 9, 12, 6, 8, 0xFFE040)
    img['png1'] = p
    p = Pic(48, 12)                                         # png9 bubbles: ! ? ... heart
    for k in range(4):
        p.rect(12 * k, 0, 12, 10, WHITE), p.rect(12 * k + 5, 10, 3, 2, WHITE)
    p.text(3, 1, '!', DARK), p.text(15, 1, '?', DARK)
    for dx in (0, 3, 6):
        p.rect(24 + 2 + dx, 7, 2, 2, DARK)
    p.rect(36 + 2, 2, 3, 3, 0xE02040), p.rect(36 + 7, 2, 3, 3, 0xE02040), p.rect(36 + 3, 4, 6, 3, 0xE02040), p.rect(36 + 5, 7, 2, 2, 0xE02040)
    img['png9'] = p
    p = Pic(136, 8)                                         # png2 UI sheet, rect k at x = 8k
    for k, c in enumerate((0xA040E0, 0xE0E040, 0x40C0E0)):
        p.rect(8 * k + 1, 1, 6, 6, c)
    for y in range(4):                                      # rect 3: arrow pointing up
        p.rect(24 + 3 - y, 2 + y, 2 + 2 * y, 1, 0xFFE020)
    for k, ch in enumerate('+-0123456789/'):                # rects 4..16
        p.text(8 * (k + 4), 0, ch, WHITE, 1, DARK)
    img['png2'] = p
    p = Pic(96, 32)                                         # LOGO
    p.text(7, 9, 'IMARPG3', 0xC02020, 2, 0x401010)
    img['LOGO'] = p
    p = Pic(128, 338, 0x6090E0)                             # splashAnim (title background; the intro pans 189 px)
    p.rect(0, 50, 128, 40, 0x506878), p.rect(0, 70, 128, 268, 0x58A040), p.rect(56, 144, 16, 194, 0xC8A870)
    p.rect(12, 88, 104, 56, 0xF0E8C8), p.rect(12, 88, 104, 2, 0x806040)
    p.text(23, 20, 'IMARPG3', 0xFFE040, 2, 0x402000)
    img['splashAnim'] = p
    p = Pic(64, 16)                                         # 4.pak tileset
    p.rect(0, 0, 16, 16, 0x58B040), p.rect(3, 4, 1, 1, 0x408030), p.rect(11, 10, 1, 1, 0x408030)
    p.rect(16, 0, 16, 16, 0x808080)
    for y in (0, 8):
        p.rect(16, y + 7, 16, 1, 0x606060), p.rect(16 + (4 if y else 12), y, 1, 8, 0x606060)
    p.rect(32, 0, 16, 16, 0xC8A870), p.rect(48, 0, 16, 16, 0x3070D0), p.rect(51, 6, 6, 1, 0x80B0F0)
    img['tiles'] = p
    p = Pic(128, 84, 0x80B0F0)                              # 5.pak battle backdrop
    p.rect(0, 20, 128, 16, 0x98C4F4), p.rect(0, 36, 128, 14, 0x6880A0), p.rect(0, 50, 128, 34, 0x70A048)
    p.rect(0, 50, 128, 2, 0x507830)
    img['backdrop'] = p
    return img


# ---------------------------------------------------------------- anim.bin
def anim(aid, rects, groups, poses):
    """rects [(x,y,w,h)]; groups [[(rect, offX, offY, transform)]]; poses [[(group, ticks, dx, dy)]]"""
    b = bytes([aid]) + struct.pack('>H', len(rects)) + b''.join(bytes([y, x, w, h]) for x, y, w, h in rects)
    b += bytes([len(groups)] + [len(g) for g in groups])
    b += b''.join(bytes([r, oy & 255, ox & 255, t]) for g in groups for r, ox, oy, t in g)
    frames = [f for pose in poses for f in pose]
    b += bytes([len(poses)] + [len(pose) for pose in poses])
    return b + bytes(f[0] for f in frames) + bytes(f[1] for f in frames) + b''.join(bytes([f[2] & 255, f[3] & 255]) for f in frames)


def strip(aid, n, w, h, ox, oy, poses):
    return anim(aid, [(w * k, 0, w, h) for k in range(n)], [[(k, ox, oy, 0)] for k in range(n)], poses)


# anim image  cells                                      poses
#  0   png0  hero 16x24: up, right, down, left         0-3 stand, 4-7 walk, 8-11 walk (attrs[5] >= 10)
#  1   png1  24x24: cursor, hit, heal, fire            0 cursor, 1 hit, 2 heal, 3 fire, 4 hit, 5 fire
#  2   png2  rects 0-2 status icons, 3 arrow (up), 4 '+', 5 '-', 6-15 digits, 16 '/'; group k = rect k; pose 0
#  3,4 png4  16x16: chest, open chest, crystal x2, portal x2   0,1 chest, 2 open chest, 3 crystal, 4 portal, 5 open
#  5   png5  NPCs 16x24: merchant, inn, elder, guard, stranger, villager   pose k and k+6 = NPC k
#  6-8 png6-8 32x32: idle, act, hit, weak              0 idle, 1 act, 2 hit, 3 weak, 4 cast, 5 down
#  9   png9  12x12: ! ? ... heart                      pose k          12  LOGO 96x32: pose 0, 40 ticks
def make_anims():
    walk = lambda d: [(d, 3, 0, 0), (d, 3, 0, -1)]
    battle = [[(0, 8, 0, 0), (0, 8, 0, -1)], [(1, 3, 0, 0), (1, 3, -4, 0), (1, 3, 0, 0)],
              [(2, 2, 2, 0), (2, 2, -2, 0), (2, 2, 0, 0)], [(3, 10, 0, 0)], [(1, 4, 0, 0), (1, 4, 0, 0)], [(3, 4, 0, 0)]]
    objects = [[(0, 20, 0, 0)], [(0, 20, 0, 0)], [(1, 20, 0, 0)], [(2, 8, 0, 0), (3, 8, 0, 0)], [(4, 6, 0, 0), (5, 6, 0, 0)], [(1, 20, 0, 0)]]
    ui_rects = [(8 * k, 0, 8, 8) for k in range(4)] + [(8 * k, 0, 6, 8) for k in range(4, 16)] + [(128, 0, 5, 8)]
    fx = lambda c: [(c, 2, 0, 0), (c, 2, 0, -2), (c, 2, 0, -4)]
    recs = [
        strip(0, 4, 16, 24, -8, -22, [[(d, 10, 0, 0)] for d in range(4)] + [walk(d) for d in range(4)] * 2),
        strip(1, 4, 24, 24, -12, -24, [[(0, 4, 0, 0), (0, 4, 0, -2)], fx(1), fx(2), fx(3), fx(1), fx(3)]),
        anim(2, ui_rects, [[(k, 0, 0, 0)] for k in range(17)], [[(3, 10, 0, 0)]]),
        strip(3, 6, 16, 16, -8, -14, objects),
        strip(4, 6, 16, 16, -8, -14, objects),
        strip(5, 6, 16, 24, -8, -22, [[(k % 6, 12, 0, 0), (k % 6, 12, 0, -1)] for k in range(12)]),
        strip(6, 4, 32, 32, -16, -28, battle),
        strip(7, 4, 32, 32, -16, -28, battle),
        strip(8, 4, 32, 32, -16, -28, battle),
        strip(9, 4, 12, 12, -6, -12, [[(k, 10, 0, 0)] for k in range(4)]),
        anim(12, [(0, 0, 96, 32)], [[(0, -48, -16, 0)]], [[(0, 30, 0, 0), (0, 10, 0, -2)]]),
    ]
    return b''.join(recs) + b'\xff'


# ---------------------------------------------------------------- texts
UNUSED = '(未用%d)'
GLOBAL_TEXTS = """\
0 小药水|魔法水|大药水|复活草|草药|炸弹|飞镖|仙丹|干粮
9 恢复30点HP|恢复20点MP|恢复50%的HP|复活倒下的同伴|恢复10点HP|对敌人造成30点伤害|对敌人造成15点伤害|HP和MP全满|恢复15点HP
18 木剑|铁剑|布衣|护身符
31 攻击+3|攻击+8|防御+3|HP上限+20
86 火球|治疗|冰箭|雷击|强击|铁壁|疾风|毒雾|睡眠|复苏|连击|群疗|偷金
142 任务:击退村子东边田野里游荡的魔物|(任务1说明)|(任务2说明)|(任务3说明)|(任务4说明)|(任务5说明)|等级不足,无法装备
155 确定退出游戏吗?|读取这个进度吗?|覆盖这个进度吗?|保存到这个位置吗?
162 目前没有任务|(空)
166 金钱不足|确定购买吗?|确定出售吗?
171 装备|强化
176 无法携带更多了|是|否
180 没有可用的法术|没有可用的道具
183 战斗胜利|战斗失败……|逃跑成功|逃跑失败|无法逃跑|获得经验|获得|获得金钱|升到|法术进化|级|两|×
199 无法再强化|强化成功|空档案
205 游戏结束|请选择数量|郊外
220 勇者|只能对倒下的同伴使用|倒下时只能使用复活道具|学会了|!
230 双倍奖励|秘传法术|一万金|激活正式版|原地复活|战斗金钱经验加倍|学会秘传法术|立即获得一万金|解锁全部游戏内容|全体复活继续战斗
246 已经购买过了
250 正在发送……|购买成功!|发送失败|开启声音吗?|开|关
256 【操作说明】|方向键:移动|5键或OK:对话|右软键:菜单|左软键:返回|7键:任务列表|靠近人物按OK|可以对话和购物|走进传送门|可以前往郊外|游荡的魔物|碰到就会战斗|存档水晶|可以记录进度|旅店可以免费|恢复HP和MP|战斗中可选择|攻击法术道具|击败敌人获得|经验和金钱|祝你玩得愉快
277 【关于】|IMARPG3|测试用资源|占位美术|由脚本生成|tools目录|make_resources|版本1.0|仅供测试|请勿发布|谢谢游玩
288 状态|装备|法术|物品|系统|返回|确定|装备
297 经验
301 防御|暴击|闪避|攻击|魔攻|武器|防具|饰品|头部|腿部|护符|物品|装备|继续游戏|保存进度|游戏帮助|返回标题|退出游戏
320 任务
322 购买|出售
325 暴击|MISS|攻击|法术|道具|购买|逃跑|特技|新游戏|继续游戏|游戏帮助|关于游戏|更多游戏|退出游戏
347 更多精彩游戏,现在去看看吗?|是|否
354 发送"""
N_GLOBAL = 355

LEVEL_TEXTS = {
    13: ['三年前魔物袭击了村庄。今天你终于长大成人,村长正在等你。', '需要听操作说明吗?', '需要', '不用了',
         '方向键移动,靠近人物按OK键对话,右软键打开菜单,7键查看任务。', '好,出发吧!',
         '商人:欢迎光临,看看货吧。', '店主:在这里免费休息一下吧。', 'HP和MP完全恢复了!',
         '村长:东边田野里有魔物游荡,去击退它吧!按7键可以查看任务。', '村长:魔物就在篱笆东边的田野里。',
         '这是存档水晶,可以记录进度。', '卫兵:来和我切磋一下吧!', '卫兵:好身手!', '卫兵:输了也没关系,去旅店休息一下吧。',
         '神秘人:发一条短信就能得到一万金哦。', '宝箱已经空了。'],
    0: ['村民:这里是郊外。走进传送门可以回到村子。', '村民:试玩到此结束,感谢游玩!请激活正式版继续冒险。'],
}


def global_texts():
    texts = {}
    for line in GLOBAL_TEXTS.splitlines():
        first, rest = line.split(' ', 1)
        for k, s in enumerate(rest.split('|')):
            texts[int(first) + k] = s
    for i in range(22, 31):                                 # names/notes of equipment and skills not in the tables
        texts[i], texts[i + 13] = '(装备%d)' % (i - 18), '(装备%d说明)' % (i - 18)
    for i in range(99, 142):
        texts[i] = '(法术%d)' % (i - 86)
    for lv in range(46):                                    # unused map names 207+level
        if 207 + lv not in texts and 207 + lv < 253:
            texts[207 + lv] = '地图%d' % lv
    return [texts.get(i, UNUSED % i) for i in range(N_GLOBAL)]


def text_block(texts):
    enc = [s.encode('utf-8') for s in texts]
    for s in texts:
        assert s and '/' not in s and all(ord(c) < 0x10000 for c in s), s
    return struct.pack('>h', len(enc)) + b''.join(struct.pack('>H', len(e)) for e in enc) + b''.join(enc)


# ---------------------------------------------------------------- tables (0.pak)
def table(rows, t=1):
    fmt = {0: '>b', 1: '>h', 2: '>i'}[t]
    b = struct.pack('>hh', len(rows[0]), len(rows)) + bytes([t] * len(rows[0]))
    return b + b''.join(struct.pack(fmt, r[c]) for c in range(len(rows[0])) for r in rows)


def make_tables():
    # HUD: 1 = shown in the HP/MP box as a party member (playerStats[27]), 0 for an enemy
    #          HUD anim lv gold - exp HP MP ATK MATK DEF - - spd sk1 % sk2 % drop % drop % drop % hit imm
    enemies = [[0, 0, 1, 10, 0, 12, 20, 0, 6, 0, 2, 0, 0, 12, -1, 0, -1, 0, 0, 30, -1, 0, -1, 0, 2, 0],
               [0, 1, 2, 15, 0, 15, 25, 0, 8, 0, 3, 0, 0, 8, -1, 0, -1, 0, 1, 20, -1, 0, -1, 0, 2, 0]]
    learn = {0: 0, 1: 1, 3: 2, 5: 3}
    #        skill - - exp HP MP ATK MATK DEF crit evade speed delay
    levels = [[learn.get(L, -1), 0, 0, 10 * L * (L - 1) if L else 0, 40 + 10 * L, 10 + 3 * L, 10 + 2 * L, 8 + 2 * L,
               4 + L, 5, 5, 10, 2] for L in range(46)]
    #        buy sell target - battle eff amount eff amount - - - pose
    items = [[10, 5, 0, 0, 1, 2, 30, 0, 0], [20, 10, 0, 0, 1, 3, 20, 0, 0], [40, 20, 0, 0, 1, 10, 50, 0, 0],
             [100, 50, 0, 0, 1, 17, 1, 2, 20], [8, 4, 0, 0, 0, 2, 10, 0, 0], [30, 15, 1, 0, 1, 1, 30, 0, 0],
             [15, 7, 1, 0, 1, 9, 15, 0, 0], [200, 100, 0, 0, 1, 10, 100, 11, 100], [5, 2, 0, 0, 0, 2, 15, 0, 0]]
    items = [r + [0, 0, 0, 2] for r in items + [items[0]] * 4]   # 13 rows: item ids also index skill rows
    #        target n cost  eff amt %   eff amt %   evolve uses pose - timing
    skills = [[1, 1, 5, 1, 25, 100], [0, 1, 4, 2, 30, 100], [1, 1, 6, 1, 30, 100], [1, 3, 10, 1, 20, 100],
              [1, 1, 3, 1, 35, 90], [2, 1, 4, 2, 10, 100], [1, 1, 5, 1, 20, 100], [1, 3, 8, 1, 12, 100],
              [1, 1, 6, 1, 5, 100], [0, 1, 12, 17, 1, 100], [1, 1, 8, 1, 40, 100], [0, 3, 12, 2, 40, 100],
              [1, 1, -20, 1, 50, 100]]
    skills = [r + ([2, 30, 100] if r[3] == 17 else [0, 0, 0]) + [-1, -1, 2 if r[3] in (2, 17) else 3, 0, 2] for r in skills]
    formations = [[0, -1, -1], [1, 0, -1]]
    status = [[0] * 8 for _ in range(42)]
    #        slot kind val x3      buy sell lvl upg hero
    equip = [[0, 1, 3, 0, 0, 0, 0, 0, 0, 30, 15, 1, 1, 0], [0, 1, 8, 0, 0, 0, 0, 0, 0, 80, 40, 2, -1, 0],
             [1, 3, 3, 0, 0, 0, 0, 0, 0, 30, 15, 1, -1, 0], [2, 4, 20, 0, 0, 0, 0, 0, 0, 50, 25, 1, -1, 0]]
    return (table(enemies) + table(levels) + table(items) + table(skills) + table(formations, 0)
            + table(status, 0) + table(equip))


# ---------------------------------------------------------------- levels: maps, actors, scripts
MAP13 = """\
##########################
#........P........#......#
#........,........#......#
#........r........#......#
#........,........#......#
#..M..I..,..E..S..#......#
#........,........#......#
#,,,,,,,,,,,,,,,,,,,,,,,,#
#........,...............#
#..C.....G.....X..#......#
#........,........#......#
#..~~~...,........#......#
#..~~~...,........#....B.#
#........@........#......#
#.................#......#
##########################"""
MAP0 = """\
############
#..........#
#.....P....#
#..........#
#..........#
#.....r....#
#..V.......#
#..........#
#..........#
############"""
TILE = {'#': 1, '~': 3, ',': 2}
# letter: (actorType, anim, pose)   in the order of the actor list
ACTORS = {13: [('M', 0, 5, 0), ('I', 0, 5, 1), ('E', 0, 5, 2), ('S', 0, 4, 3), ('C', 10, 4, 0), ('G', 0, 5, 3),
               ('X', 0, 5, 4), ('B', 0, 7, 0), ('P', 0, 4, 4)],
          0: [('V', 0, 5, 5), ('P', 0, 4, 4)]}


def grid(art):
    rows = art.splitlines()
    assert len({len(r) for r in rows}) == 1
    return rows


def where(art, ch):
    for ty, row in enumerate(grid(art)):
        if ch in row:
            return 16 * row.index(ch) + 8, 16 * ty + 12
    raise KeyError(ch)


def map_bin(art):
    rows = grid(art)
    w, h = len(rows[0]), len(rows)
    ground = [TILE.get(c, 0) for r in rows for c in r]
    coll = [0 if c in '#~' else -1 for r in rows for c in r]
    b = bytes([3, 0, 0, 0]) + struct.pack('>hh', w, h)
    for layer in (ground, [-1] * (w * h), coll):
        b += b''.join(s16(v) for v in layer)
    return b + bytes((w * h + 3) // 4) * 3


def actors_bin(level, art):
    acts = ACTORS[level]
    b = bytes([level, len(acts)])
    for ch, spawn, anim_id, pose in acts:
        x, y = where(art, ch)
        b += bytes([spawn, anim_id]) + s16(pose) + s16(x) + s16(y) + s16(-6) + s16(-10) + s16(12) + s16(12) + b'\0'
    return b


def IF(var, val):
    return (0, 1, var, 0, 0, 0, val, 0)          # if vars[var] == val ... op 1


def SET(var, val):
    return (3, var, 6, 0, val, 0)


def TEXT(t):
    return (7, 0, 0, 5, t)                       # dialog box at y 79, level text t (textBaseCount + t)


ENDIF, END = (1,), (2,)
GOLD_ID = -1                                      # global id 65535 as s16


def scripts(level, art):
    actor = {ch: i for i, (ch, _, _, _) in enumerate(ACTORS[level])}
    poses = [(12, i, pose, 1) for i, (_, _, _, pose) in enumerate(ACTORS[level])]   # also sets lastPose
    if level == 0:
        return [(-1, 4, 0, [(28, -1), (58, 1), (53, 0, 0), (53, 1, 1)] + poses),
                (-1, 0, 0, [(18, 2)]),
                (actor['V'], 1, 1, [IF(25, 1), TEXT(1), SET(11, 1), (54, 4), (22,), END, ENDIF, TEXT(0), SET(25, 1)]),
                (actor['P'], 2, 1, [(18, 1), (4, 13) + where(MAP13, 'r') + (2,)])]
    init = [(28, -1), (53, 0, 0), (53, 1, 1), (58, 0), (47, 0), SET(184, 1)] + poses
    init += [(35, actor['M'], g, 1) for g in (0, 1, 13, 15)]
    init += [(35, actor['C'], GOLD_ID, 50), (35, actor['C'], 2, 1), (35, actor['C'], 16, 1)]
    init += [(34, actor['B'], 100, 1), (35, actor['B'], 1, 3), (35, actor['B'], 0, 1)]
    init += [IF(24, 1), (12, actor['C'], 2, 1), ENDIF]
    init += [IF(21, 0), (5, -1) + where(art, '@'), (19, GOLD_ID, 100), (20, 0, 0, 1), SET(21, 1), ENDIF]
    return [(-1, 4, 0, init),
            (-1, 0, 0, [(18, 2)]),
            (-1, 0, 0, [(14, 1), IF(22, 0), SET(22, 1), TEXT(0), (16, 20, 1, 2, 2, 3, 3),
                        IF(20, 0), TEXT(4), ENDIF, IF(20, 1), TEXT(5), ENDIF, ENDIF]),
            (actor['M'], 1, 1, [TEXT(6), (40, actor['M'])]),
            (actor['I'], 1, 1, [TEXT(7), (46,), TEXT(8)]),
            (actor['E'], 1, 1, [(37, actor['E'], 0, 30), IF(23, 1), TEXT(10), END, ENDIF, TEXT(9), (26, 0, 0, 0, 0), SET(23, 1)]),
            (actor['S'], 1, 1, [TEXT(11), (54, 4)]),
            (actor['C'], 1, 1, [IF(24, 1), TEXT(16), END, ENDIF, (40, actor['C']), SET(24, 1)]),
            (actor['G'], 1, 1, [TEXT(12), (21, 0, 1, 1), IF(183, 0), TEXT(13), ENDIF, IF(183, 1), TEXT(14), ENDIF]),
            (actor['X'], 1, 1, [TEXT(15), (55, 2)]),
            (actor['P'], 2, 1, [(18, 1), (4, 0) + where(MAP0, 'r') + (2,)])]


def scripts_bin(scr, counts):
    cmds = [c for s in scr for c in s[3]]
    b = s16(len(scr)) + b''.join(s16(s[0]) for s in scr) + bytes(s[1] for s in scr) + bytes(s[2] for s in scr)
    b += b''.join(s16(len(s[3])) for s in scr) + b''.join(s16(c[0]) for c in cmds)
    for c in cmds:
        args, n = list(c[1:]), counts[c[0]]
        if len(args) > n:
            warn('opcode %d takes %d arguments in ARG_COUNTS, the script has %d: extra ones dropped' % (c[0], n, len(args)))
        b += b''.join(s16(v) for v in (args + [0] * n)[:n])
    return b


# ---------------------------------------------------------------- music, paks
def midi(notes, tempo, program, ticks):
    """Format-0 Standard MIDI File, 96 ticks per quarter, one note after the other."""
    ev = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\0\xc0' + bytes([program])
    for n in notes:
        ev += b'\0\x90' + bytes([n, 100, ticks, 0x80, n, 0])    # ticks < 128: one-byte delta
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def pak(entries):
    assert len(entries) < 128
    head = bytes([len(entries)])
    for e in entries:
        n = len(e)
        while True:
            head += bytes([(n & 127) | (128 if n > 127 else 0)])
            n >>= 7
            if not n:
                break
    return head + b''.join(entries)


def main():
    counts = arg_counts()
    img = make_images()
    files = {name: img[name].png() for name in ('LOGO', 'splashAnim', 'png0', 'png1', 'png2', 'png4', 'png5',
                                                'png6', 'png7', 'png8', 'png9')}
    files['anim.bin'] = make_anims()
    files['0.pak'] = pak([make_tables()])
    texts = [text_block(global_texts()), text_block(LEVEL_TEXTS[0])] + [b''] * 12 + [text_block(LEVEL_TEXTS[13])]
    files['1.pak'] = pak(texts)
    arts = {0: MAP0, 13: MAP13}
    files['2.pak'] = pak([actors_bin(0, MAP0)] + [b''] * 12 + [actors_bin(13, MAP13)])
    files['3.pak'] = pak([scripts_bin(scripts(0, MAP0), counts)] + [b''] * 12 + [scripts_bin(scripts(13, MAP13), counts)])
    files['4.pak'] = pak([img['tiles'].png()])
    files['5.pak'] = pak([img['backdrop'].png()])
    files['music.pak'] = pak([midi([60, 64, 67, 72, 67, 64, 62, 65, 69, 65, 64, 62, 60], 500000, 73, 48),
                              midi([57, 60, 64, 57, 60, 64, 59, 62, 65, 59, 62, 64, 57], 300000, 81, 24)])
    for lv, art in arts.items():
        files['map%d.bin' % lv] = map_bin(art)
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
    print('make_resources: %d files, %d bytes in %s' % (len(files), sum(map(len, files.values())), OUT))


if __name__ == '__main__':
    main()
