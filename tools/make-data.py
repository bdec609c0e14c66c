#!/usr/bin/env python3
"""Makes the game's placeholder data: the resource packs GameCanvas loads and the tables that
TrigMath and ResourceLoader read (src/main/resources).

    python3 tools/make-data.py        (needs java on the PATH for tools/Glyphs.java)

The build does not run this; its output is committed. Art is flat boxes, fonts are drawn from the
system's sans-serif font, sounds are plain tones, and the two courses are laid out from the
tables below. Layouts are read off the loaders (loadResources, SpriteFont.loadData,
loadStringTable, loadLevelStep and the code that reads the tables).
"""
import lzma, math, os, struct, subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def s16(*v): return b''.join(struct.pack('<h', x) for x in v)
def s32(*v): return b''.join(struct.pack('<i', x) for x in v)
def s8(*v): return bytes(x & 255 for x in v)

def write_pack(name, chunks):
    """4-byte BE length, then LZMA-alone data of: u16 K, K x u32 offsets, the chunks (K = n + 1)."""
    offs, pos = [], 0
    for c in chunks:
        offs.append(pos)
        pos += len(c)
    offs.append(pos)
    raw = u16(len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(chunks)
    comp = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    comp[5:13] = struct.pack('<Q', len(raw))        # the loader reads the real size at bytes 5..8
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>I', len(comp)) + comp)

# ---------------------------------------------------------------- sprites (SpriteFont.loadData)
CLEAR, WHITE, RED, YELLOW, BLACK, GREY, DARK, GREEN, BLUE = range(9)
BOX_PAL = [0x00000000, 0xFFFFFFFF, 0xFFE02020, 0xFFFFE040, 0xFF000000, 0xFF909090,
           0xFF203040, 0xFF2E6B2E, 0xFF3050C0]

def sprite(frames=None, nframes=70, nanims=64, rects=None, pixels=True, blank=(8, 8),
           palettes=(BOX_PAL,), modules=None, comp='rle'):
    """frames: {index: [(x, y, w, h, colour)]}, flat boxes drawn at x, y from the frame's anchor;
    every other frame draws module 0 (transparent). Without pixels nothing is ever drawn. Modules
    are padded to 64, each piece is (module, s16 x, s16 y), every frame has no hit boxes."""
    frames, rects = frames or {}, dict(rects or {})
    mods = list(modules or [(blank[0], blank[1], None)])     # (w, h, index bytes or colour)
    pieces, fr = [(0, 0, 0)], []
    for i in range(nframes):
        boxes = frames.get(i)
        if not boxes:
            fr.append((1, 0))
            continue
        fr.append((len(boxes), len(pieces)))
        for x, y, w, h, c in boxes:
            if (w, h, c) not in mods[len(modules or ()):]:      # frames share a box's module
                mods.append((w, h, c))
            pieces.append((mods.index((w, h, c), len(modules or ())), x, y))
        if i not in rects:
            x0, y0 = min(b[0] for b in frames[i]), min(b[1] for b in frames[i])
            rects[i] = (x0, y0, max(b[0] + b[2] for b in frames[i]) - x0, max(b[1] + b[3] for b in frames[i]) - y0)
    while len(mods) < 64:
        mods.append((blank[0], blank[1], None))
    flags = 0x400 | 0x8000 | (0x01000000 if pixels else 0)
    b = bytearray(b'\0\0') + struct.pack('<I', flags) + u16(len(mods))
    for w, h, _ in mods:
        b += bytes([w, h])
    b += u16(len(pieces))
    for m, x, y in pieces:
        b += bytes([m]) + s16(x, y) + b'\0'
    b += u16(0) + u16(nframes)                      # no hit boxes
    for n, first in fr:
        b += bytes([n, 0]) + u16(first) + b'\0'
    for i in range(nframes):
        x, y, w, h = rects.get(i, (0, 0, blank[0], blank[1]))
        b += s8(max(-128, x), max(-128, y)) + bytes([min(w, 255), min(h, 255)])
    b += u16(1) + bytes([0, 1, 0, 0, 0])             # one cell (frame 0 for one tick)
    b += u16(nanims) + bytes([1, 0, 0, 0]) * nanims  # every anim plays that cell
    if pixels:
        b += u16(0x8888) + bytes([len(palettes), len(palettes[0]) & 255])
        b += b''.join(struct.pack('<I', c) for p in palettes for c in p)
        b += u16({'rle': 0x27F1, '4bpp': 0x1600, '2bpp': 0x0400}[comp])
        for w, h, c in mods:
            data = pixel_bytes(w, h, c, comp)
            b += u16(len(data)) + data
    return bytes(b)

def pixel_bytes(w, h, c, comp):
    idx = c if isinstance(c, (bytes, bytearray)) else bytes([c or 0]) * (w * h)
    if comp == '4bpp':
        idx = idx + b'\0'
        return bytes((idx[i] << 4) | idx[i + 1] for i in range(0, w * h, 2))
    if comp == '2bpp':
        idx = idx + b'\0\0\0'
        return bytes((idx[i] << 6) | (idx[i + 1] << 4) | (idx[i + 2] << 2) | idx[i + 3] for i in range(0, w * h, 4))
    out, i = bytearray(), 0                          # runs: 128 + count, palette index
    while i < len(idx):
        n = 1
        while i + n < len(idx) and idx[i + n] == idx[i] and n < 127:
            n += 1
        out += bytes([128 + n, idx[i]])
        i += n
    return bytes(out)

def tilesheet(colours, size=22):
    """One palette, one flat module per colour (drawTile draws 22 x 22 regions)."""
    pal = [0x00000000] + colours
    return sprite(nframes=1, nanims=1, palettes=(pal,),
                  modules=[(size, size, i + 1) for i in range(len(colours))], blank=(size, size))

BLANK = sprite(pixels=False)

# ---------------------------------------------------------------- fonts
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFFA0A0A0, 0xFF80FF80, 0xFFFFA040, 0xFF80C0FF, 0xFFFF5050,
                0xFF60FFFF, 0xFF40D040, 0xFFFF80FF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000]

def font(size, bold, pad=1):
    """Frame c-32 draws character c (charMap below); module 0 is the space and sets the line height.
    pad: pixels a character advances past its glyph (the outline's is 1)."""
    lines = subprocess.run(['java', os.path.join(ROOT, 'tools', 'Glyphs.java'), str(size), str(bold)],
                           capture_output=True, text=True, check=True).stdout.split('\n')
    glyphs = [(int(l.split()[0]), l.split()[1:]) for l in lines[1:] if l.strip()]
    used = [y for _, rows in glyphs for y, r in enumerate(rows) if '1' in r]
    top, bottom = min(used), max(used)
    h = bottom - top + 3                             # cropped rows plus a one-pixel outline
    mods = []
    for adv, rows in glyphs:
        rows = rows[top:bottom + 1]
        w = adv + 2
        on = lambda x, y: 0 <= y < len(rows) and 0 <= x < adv and rows[y][x] == '1'
        px = bytearray()
        for y in range(h):
            for x in range(w):
                px.append(2 if on(x - 1, y - 1) else 1 if any(on(x - 1 + dx, y - 1 + dy)
                          for dx in (-1, 0, 1) for dy in (-1, 0, 1)) else 0)
        mods.append((w, h, bytes(px)))
    mods[0] = (glyphs[0][0] + pad, h, None)
    pals = [[0, 0xFF101010 if c != 0xFF000000 else 0, c, c] for c in FONT_COLOURS]
    b = bytearray(b'\0\0') + struct.pack('<I', 0x01000000) + u16(len(mods))
    for w, hh, _ in mods:
        b += bytes([w, hh])
    b += u16(len(mods)) + b''.join(bytes([i, 0, 0, 0]) for i in range(len(mods)))
    nf = 160                                         # special characters reach frame 86 + 69
    b += u16(nf) + b''.join(bytes([1, 0]) + u16(i if i < len(mods) else 0) for i in range(nf))
    b += b''.join(bytes([0, 0, (mods[i][0] - 2 + pad if i else mods[0][0]) if i < len(mods) else mods[0][0], h])
                  for i in range(nf))
    b += u16(0) + u16(0)
    b += u16(0x8888) + bytes([len(pals), 4]) + b''.join(struct.pack('<I', c) for p in pals for c in p)
    b += u16(0x0400)
    for w, hh, c in mods:
        data = pixel_bytes(w, hh, c, '2bpp')
        b += u16(len(data)) + data
    return bytes(b)

CHARMAP = bytes(c - 32 if 32 < c < 127 else 0 for c in range(256))

# ---------------------------------------------------------------- strings (/sp)
CLUBS = ['Driver', '3 Wood', '5 Wood', '3 Iron', '5 Iron', '7 Iron', '9 Iron', 'Pitching wedge',
         'Sand wedge', 'Putter (long)', 'Putter (short)']
LIES = ['Rough', 'Fairway', 'Green', 'Bunker', 'Water', 'Lie 5', 'Deep rough']
STRINGS = {
    1: 'yd', 5: 'Sound on?', 8: 'Main menu', 9: 'Continue round', 10: 'Quick round', 11: 'Career',
    12: 'Practice', 13: 'Extras', 14: 'Options', 15: 'Exit', 16: 'Hole', 17: 'Course', 18: 'No.',
    19: 'Player', 35: 'Lakeside', 36: 'Highland', 38: 'Shop', 57: 'Paused', 58: 'Resume',
    59: 'Restart hole', 60: 'Options', 61: 'Quit round', 62: 'Exit game', 63: 'Are you sure?',
    64: 'Yes', 65: 'No', 66: 'Options', 67: 'Sound', 68: 'Show CPU shots', 69: 'Difficulty',
    70: 'Help', 71: 'About', 72: 'Statistics', 73: 'Reset progress', 74: 'Easy', 75: 'Normal',
    76: 'Hard', 77: 'On', 78: 'Off', 79: 'Locked', 80: 'Locked: earn more points to open this.',
    81: 'Loading', 82: 'Press any key', 83: 'Tip', 95: 'Scorecard', 99: 'Player', 100: 'Pos',
    101: 'To par', 102: 'Total', 103: 'New', 129: 'Hole in one!', 130: 'Albatross!', 131: 'Eagle!',
    132: 'Birdie!', 133: 'Par', 134: 'Bogey', 135: 'Double bogey', 136: 'Triple bogey',
    137: ' over par', 138: ' under par', 139: 'Tip: the ball is close to the hole, putt gently.',
    140: 'Tip: on the green, use a putter.', 141: 'On the green!', 147: 'New record',
    148: 'Longest drive:', 149: 'Longest putt:', 150: 'Tip: press 0 to change the view.',
    152: 'Mishit!', 154: 'Gimme!', 155: 'Putt for birdie', 156: 'Putt for eagle',
    157: 'Putt for albatross', 158: 'Out of bounds', 159: 'Water hazard',
    160: 'Penalty stroke added', 161: 'Shot', 162: 'Par', 167: 'MAX', 168: 'View', 169: 'Blocked',
    171: 'mph', 172: 'No wind', 174: 'is playing', 175: 'CPU shots are skipped', 178: 'Press 5',
    179: 'Free look', 182: 'OK', 183: 'Back', 184: 'OK', 185: 'Next',
    186: 'Play three random holes.', 187: 'Play events and earn points.',
    188: 'Practise any open hole.', 189: 'More from this game.', 190: 'Sound, difficulty, help.',
    191: 'About this game.', 192: 'Leave the game.', 194: 'Go on with your saved round.',
    195: 'Too many strokes: the ball is picked up.', 196: 'OK', 197: 'Choose a golfer',
    199: 'Choose a course', 200: 'Play the events of this course.',
    201: 'Locked: clear every event of * first.',
    203: 'Spend points on your golfer.', 204: 'Choose an event', 205: 'Practice', 206: 'Points: ',
    207: 'Power', 208: 'Accuracy', 209: 'Recovery', 210: 'Putting', 211: ' level ', 212: 'Course',
    213: 'Hole', 214: 'Continue your career?', 215: 'No starts a new golfer.', 216: 'Golfer stats',
    217: 'Open courses', 218: 'Move', 219: 'Resume the event?', 220: 'No goes to the course list.',
    263: 'Event lost', 264: 'Event won', 265: 'The goal was not met.', 266: 'The goal was met!',
    277: 'Clear every event of a course to open the next one.',
    279: 'Finish the events well to earn the bonus points left.',
    280: 'Keys 4 and 6 turn the aim. Keys 2 and 8 move the aim point.',
    281: 'Key 5 starts the swing, stops the power, then the accuracy.',
    282: 'Keys * and # change the club.', 283: 'Key 0 changes the view.',
    284: 'During flight, keys 2, 4, 6, 8 add spin.', 285: 'Golf, version *',
    286: 'Placeholder data made by tools/make-data.py.', 287: 'Thanks for playing.',
    288: 'This needs the full game.', 289: 'Birdies', 290: 'Eagles', 291: 'Albatrosses',
    292: 'Longest drive', 293: 'Longest putt', 294: 'Match play wins', 295: 'Points earned',
    296: 'Points: ', 297: 'Front 9', 298: 'Back 9', 300: 'Bonus points left', 301: 'course', 302: 'Hole',
    303: 'Event over.', 304: 'Career complete!', 305: 'Left and right pick the course.',
    306: 'Left and right pick the hole.', 307: 'Turn music and effects on or off.',
    308: 'Watch or skip the CPU shots.', 309: 'Wind and curve get stronger when harder.',
    310: 'How to play.', 311: 'Clear all saved progress.', 312: 'Your records.',
}
for i in range(5):
    STRINGS[272 + i] = 'Pick golfer %d.' % (i + 1)
# Golfers' names: the card, the standings and the HUD show what follows the first space
# (stripPrefix), so each is an initial and a name.
for i, name in enumerate(['L. Stone', 'M. Brook', 'N. Field', 'P. Hill', 'R. Lake']):
    STRINGS[20 + i] = name                           # setPlayerType: golfer k is 19 + k
for i, name in enumerate(['B. Alder', 'C. Birch', 'D. Cedar', 'E. Elm', 'F. Hazel', 'G. Maple',
                          'H. Rowan', 'J. Willow', 'K. Aspen']):
    STRINGS[26 + i] = name                           # the field of ten: player k is 25 + k
STRINGS[163] = 'You'
for i in range(18):
    STRINGS[39 + i] = 'Hole %d' % (i + 1)
for i, lie in enumerate(LIES):
    STRINGS[104 + i] = lie
for i, club in enumerate(CLUBS):
    STRINGS[114 + i] = club
TIPS = ['Aim with keys 4 and 6.', 'Keys 2 and 8 set how far to hit.', 'Stop the power with key 5.',
        'Stop the accuracy bar in the middle.', 'Change clubs with * and #.',
        'Key 0 shows the map.', 'Wind pushes the ball in flight.', 'Bunkers and rough cut the distance.',
        'Water costs a penalty stroke.', 'On the green the putter rolls the ball.',
        'Points buy upgrades in the shop.']
for i, t in enumerate(TIPS):
    STRINGS[84 + i] = t
N_STRINGS = 320

def string_pack():
    data, ends = bytearray(), []
    for i in range(N_STRINGS):
        data += STRINGS.get(i, str(i)).encode('ascii') + b'\0'
        ends.append(len(data))
    return [bytes(data), u16(N_STRINGS, *ends)]

# ---------------------------------------------------------------- courses and holes (/h0../h3, /ig)
# Per hole: length in yards (1 yd = 2 world px, a cell is 16 px = 8 yd), bend of the fairway in
# cells (+ right), hazards: b greenside bunker, f fairway bunker, w water across the line,
# s water along the side, g water in front of the green (40-64 yd short of the pin, rough
# between); f sits 215-245 yd and w 28-60 yd from the tee, which every full shot but the sand
# wedge's carries (the carry table, /s chunks 14..20), and a par 3 is 104-126 yd, so an iron
# carries the water to its green. Par follows the length.
COURSES = [
    [(380, 3, 'b'), (120, 0, 'bb'), (520, -4, 'f'), (410, 0, 'fb'), (350, -3, 'b'), (112, 0, 'g'),
     (430, 4, 'fb'), (495, 0, 'wb'), (400, -2, 'b'), (370, 2, 'f'), (420, 0, 'bb'), (104, 0, 'b'),
     (510, 5, 'fb'), (390, -3, 'w'), (126, 0, 'bb'), (440, 2, 'fb'), (360, 0, 'b'), (530, -5, 'fwb')],
    [(400, 0, 's'), (108, 0, 'g'), (500, 4, 'sb'), (360, -3, 'w'), (420, 2, 'fb'), (116, 0, 'gb'),
     (450, -4, 's'), (515, 3, 'wb'), (380, 0, 'bb'), (390, -2, 'sb'), (430, 3, 'w'), (104, 0, 'g'),
     (525, -4, 'sf'), (370, 0, 'wb'), (124, 0, 'gb'), (445, 4, 'sb'), (355, -2, 'w'), (540, 0, 'swb')],
]
W = 30                                   # cells across
T_ROUGH, T_FAIRWAY, T_GREEN, T_BUNKER, T_WATER, T_DEEP, T_OB = 0, 1, 2, 3, 4, 6, 7   # 7: code 16
TERRAIN_CODES = [0, 1, 2, 3, 4, 5, 6, 16]        # /m chunk 3: code per layer-1 tile
GREEN_MAP = 16                                    # height samples (8 px) across the green map

def par_of(length):
    return 3 if length <= 250 else 4 if length <= 470 else 5

def hole(length, bend, hazards):
    """Returns (frameIds, H, tee cell, green cell): drawn with the tee at the bottom, then turned."""
    span = length // 8
    H, gy, ty = span + 10, 5, span + 5
    gx, tx = W // 2 + bend, W // 2
    cx = lambda y: tx + (gx - tx) * max(0.0, min(1.0, (ty - y) / (ty - gy))) ** 2
    par3, rg = par_of(length) == 3, 3.2
    cells = bytearray()
    for y in range(H):
        t = (ty - y) / (ty - gy)
        for x in range(W):
            d, dg = abs(x - cx(y)), math.hypot(x - gx, y - gy)
            k = T_DEEP if d > 9 else T_ROUGH
            if d <= 3.5 and (0.2 < t < 1 and not par3) or (abs(t) < 0.04 and d <= 1.5):
                k = T_FAIRWAY
            side = 1 if bend >= 0 else -1
            yd = (ty - y) * 8                     # yards from the tee
            if 'f' in hazards and 215 < yd < 245 and 3 < (x - cx(y)) * side < 6.5:
                k = T_BUNKER
            if 'w' in hazards and 28 < yd < 60 and d < 9:
                k = T_WATER
            if 's' in hazards and 0.1 < t < 0.85 and 5 < (cx(y) - x) * side < 8.5:
                k = T_WATER
            if 'g' in hazards and dg > rg + 1.5 and abs(x - gx) < 5 and 0 < y - gy < 9:
                k = T_WATER
            if 'b' in hazards and rg < dg < rg + 1.8 and y >= gy - 1 and (
                    (x - gx) * side > 0.5 if hazards.count('b') == 1 else abs(x - gx) > 0.5):
                k = T_BUNKER
            if dg <= rg:
                k = T_GREEN
            if x in (0, W - 1) or y in (0, H - 1):
                k = T_OB
            cells.append(k)
    # Turned upside down: the tee at the top, the green below it (the preview counts yards from
    # the pin's larger y up to the tee).
    cells = b''.join(bytes(cells[y * W:(y + 1) * W]) for y in reversed(range(H)))
    return cells, H, (tx, H - 1 - ty), (gx, H - 1 - gy)

def rec(*fields):
    return bytes([len(fields)]) + s16(*fields)

def hole_chunks(length, bend, hazards):
    cells, H, (tx, ty), (gx, gy) = hole(length, bend, hazards)
    n = W * H
    centre = lambda c: c * 22 + 11                   # map pixels, 22 per cell
    script = rec(1, centre(tx), centre(ty), 0)        # tee
    script += rec(2, centre(gx), centre(gy) + 11, 1, 0, 3, 0)    # pin (object type 1), drawn
    script += rec(3, (gx - 4) * 22, (gy - 4) * 22, GREEN_MAP, GREEN_MAP)   # green height map
    if par_of(length) > 3:
        for t in (0.5, 0.75):                          # waypoints for the CPU along the fairway
            y = round(ty - t * (ty - gy))
            x = tx + (gx - tx) * t * t
            script += rec(5, round(x * 22 + 11), y * 22 + 11)
    head = lambda lst: bytes([W, H, 0]) + u16(*lst)
    empty256 = [0xFFFF] * 256
    return [head(range(len(TERRAIN_CODES))), bytes(cells), bytes((n + 3) // 4),
            head([0] + empty256[1:]), b'\xff' * n, bytes((n + 3) // 4),
            head(empty256), b'\xff' * n, b'\0' * 3, script]

def green_maps():
    """/ig chunk 0: module n + 1 is the height map of hole n (value = blue of the grey palette)."""
    grey = [0xFF000000 | k * 0x010101 for k in range(256)]
    mods = [(1, 1, 128)] + [(GREEN_MAP, GREEN_MAP, 128)] * 36
    return sprite(nframes=1, nanims=1, palettes=(grey,), modules=mods, blank=(1, 1))

# Events: name id, course points to open, points, credits, target, mode, first hole, last hole,
# goal (type << 16 | value), hole count, opponent golfer. Name ids 221 + 2k; the help is id + 1.
# isGoalMet: type 0 the score to par at most value, 1 exactly value, 2 player 0's place (0 for
# first) under value, 3 the match won. Points (column 2) open the events whose column 1 they reach.
GOAL_STROKES, GOAL_EXACT, GOAL_PLACE, GOAL_MATCH = 0, 1 << 16, 2 << 16, 3 << 16
EVENT_ROWS = [
    ('Front nine', 'Holes 1 to 9, stroke play: finish in the top three.', 0, 10, 500, 0, 0, 1, 9, GOAL_PLACE | 3, 9),
    ('Back nine', 'Holes 10 to 18, stroke play: finish in the top three.', 0, 10, 500, 0, 0, 10, 18, GOAL_PLACE | 3, 9),
    ('Match play', 'Beat * in match play over nine holes.', 10, 15, 800, 1, 1, 1, 18, GOAL_MATCH, 9),
    ('Three holes', 'Three random holes: finish in the top two.', 10, 10, 600, 0, 2, 1, 18, GOAL_PLACE | 2, 3),
    ('One hole', 'Hole 4 in no more than 3 over par.', 20, 10, 600, 0, 4, 4, 4, GOAL_STROKES | 3, 1),
    ('Full round', 'All 18 holes: finish in the top five.', 30, 25, 1500, 2, 0, 1, 18, GOAL_PLACE | 5, 18),
]

def events():
    table, names = [], {}
    for c in range(2):
        rows = []
        for e, (name, help_text, pts, reward, credits, target, mode, first, last, goal, count) in enumerate(EVENT_ROWS):
            sid = 221 + 2 * (c * len(EVENT_ROWS) + e)
            names[sid], names[sid + 1] = '%s %s' % (STRINGS[35 + c], name.lower()), help_text
            rows.append([sid, pts, reward, credits, target, mode, first, last, goal, count, 1 + (e + c) % 4])
        table.append(rows)
    return table, names

EVENTS, EVENT_NAMES = events()
STRINGS.update(EVENT_NAMES)

# ---------------------------------------------------------------- clubs
# Per club: power (ball speed in mph: launch speed = power * 88 / 60), loft (tenths of a degree;
# under 10 rolls like a putter), spin (rpm). The same row serves every level (7 rows per club).
# Full shots on the fairway (yd, carry / total): driver 150/250, 3 wood 144/225, 5 wood 132/209,
# irons 126/196, 114/182, 102/163, 86/142, wedges 73/124, 49/90; putters 24 and 16 on the green.
CLUB_POWER = [88, 77, 68, 63, 55, 49, 44, 41, 36, 3, 2]
CLUB_LOFT = [110, 150, 180, 210, 270, 340, 410, 460, 560, 0, 0]
CLUB_SPIN = [3000, 3800, 4500, 5000, 6000, 7000, 8500, 9500, 10500, 0, 0]
# scaleWeight's scale per power level: a meter above 8 takes the second entry of its iconOffsets
# pair, 256 at every level.
POWER_SCALE = [256] * 7
PUTT_FRICTION = 5243 / 65536.0                       # rollFriction[1][green]: putts step 1.5 s
# Fairway after the first landing (GameCanvas bounceGrip, bounceDamping, rollFriction[0]); flat
# ground's normal (ORIGIN_OFFSET) is 1.125 long, so a bounce sends back 0.62 of the fall.
GRIP, DAMP, ROLL_FRICTION, NORMAL = 58982 / 65536.0, 22938 / 65536.0, 39322 / 65536.0, 1.125

def carry(club, scale, percent=100):
    """Yards (first landing, rest) of a shot on flat fairway at percent of the club's power
    (scaleWeight's result, 100 at a full meter): integrateBody's forces, the bounces and
    stepRolling's roll in floating point."""
    F, g, dt = 65536.0, 2108555 / 65536.0, 9829 / 65536.0
    v0 = (percent * scale >> 8) / 100 * CLUB_POWER[club] * 88 / 60
    a = math.radians(CLUB_LOFT[club] // 10)
    v, p = [v0 * math.cos(a), v0 * math.sin(a)], [0.0, 0.0]
    spin = (205887 / F) * (9175 / F) * CLUB_SPIN[club] / 60
    e1 = (1018 * 2407 >> 16) / F
    first, bounces, bounced = None, 0, False
    while abs(v[0]) >= 0.25:
        s = math.hypot(*v)
        sr = spin / s
        f2 = e1 * s * s * (1008 / F) / (6635 / F)
        cd, cl = sr * 12384 / F + (1 / F if sr else 0), 4547 / F + sr * 64744 / F
        acc = [-g * cd * f2 * v[0] / s, -g - g * cd * f2 * v[1] / s + g * cl * f2]
        old = v
        v = [v[i] + acc[i] * dt for i in range(2)]
        p = [p[i] + (v[i] + old[i]) / 2 * dt for i in range(2)]
        if bounced and (bounces > 4 or 0 <= v[1] < 1000 / F):
            v[0] /= 2
            break
        bounced = p[1] < 0
        if bounced:
            first = first or p[0] / 2
            n12, n2 = 0.5 * (7 * GRIP - 5), NORMAL * NORMAL
            v = [(1 - GRIP) * NORMAL * spin + n12 * v[0], v[1] * (n12 * (1 - n2) - n2 * DAMP)]
            p[1], spin, bounces = 0.0, 0.0, bounces + 1
            if 0 <= v[1] <= 2000 / F:
                break
    while abs(v[0]) >= 0.25:
        old = v[0]
        v[0] -= ROLL_FRICTION * v[0] * dt
        p[0] += (v[0] + old) / 2 * dt
    return first, p[0] / 2

def putt(club, percent=100):
    """Yards a putt rolls on the green until it is slower than 0.25 (stepRolling)."""
    v, d = CLUB_POWER[club] * percent / 100 * 88 / 60, 0.0
    while v >= 0.25:
        d += (2 - PUTT_FRICTION * 1.5) * v / 2 * 1.5
        v -= PUTT_FRICTION * 1.5 * v
    return d / 2

def power_weights():
    """/d1 chunk 25, scaleWeight: meter percent -> percent of the club's power. A putt stops below
    0.25, some 1.5 yd short of a straight line, so a meter p gives the power (mean of both
    putters) that rolls p % of the full putt. Long shots, which carry a little less than p^2 of
    their range at p % of their power, gain from it too. Above 100 (the CPU's extra power) the
    meter is kept."""
    def percent_for(club, share):
        lo, hi = 0.0, 100.0
        for _ in range(30):
            mid = (lo + hi) / 2
            if putt(club, mid) < share * putt(club):
                lo = mid
            else:
                hi = mid
        return hi
    return [round(sum(percent_for(c, p / 100) for c in (9, 10)) / 2) for p in range(101)] + list(range(101, 256))

def club_ranges():
    """/s chunks 7..13 (A: full distance with roll) and 14..20 (B: carry), 11 x u16 per level;
    for the putters both are the roll."""
    a, b = [], []
    for lv in range(7):
        shots = [carry(c, POWER_SCALE[lv]) for c in range(9)]
        putts = [round(putt(c)) for c in (9, 10)]
        b.append(u16(*[round(x) for x, _ in shots] + putts))
        a.append(u16(*[round(x) for _, x in shots] + putts))
    return a, b

# ---------------------------------------------------------------- /d1
def ground_strips():
    """The 3-D ground: modules 0..5 are 67 x 24 strips of rough, fairway, green, bunker, water and
    deep rough; 2c + 6 and 2c + 7 are the 8 x 24 borders of class c, a darker shade."""
    cols = [TERRAIN_COLOURS[k] for k in (0, 1, 2, 3, 4, 6)]
    dark = [0xFF000000 | (c >> 1 & 0x7F7F7F) for c in cols]
    mods = [(67, 24, i + 1) for i in range(6)] + [(8, 24, 7 + i // 2) for i in range(12)]
    return sprite(nframes=1, nanims=1, palettes=([0] + cols + dark,), modules=mods, blank=(67, 24))

# Percent of a shot's power kept from each lie (scaledSpeed reads rough 0, bunker 3, deep rough 6).
LIE_POWER = [85, 100, 100, 70, 100, 100, 60]

def minimap_palette():
    """buildMinimap: a fill and a darker edge colour per terrain kind 0..15."""
    return [(c if e == 0 else 0xFF000000 | (c >> 1 & 0x7F7F7F)) - (1 << 32)
            for k in range(16) for c in [TERRAIN_COLOURS[min(k, 7)]] for e in (0, 1)]

def d1_pack():
    normals = []
    for d in range(16):
        t = d * math.pi / 8
        normals += [round(math.cos(t) * 26214), round(math.sin(t) * 26214), 60000]
    normals += [0, 0, 65536] * 2                       # class 16 (flat) and one spare
    par = bytes(par_of(h[0]) for course in COURSES for h in course)
    spread = bytes(v for r in range(7) for v in (0, 6 + 2 * r, 0, 10 + 3 * r, 0, 2 + r))
    club_table = lambda values: s32(*[values[c] for c in range(11) for _ in range(7)])
    logo = sprite(pixels=False, rects={0: (0, 0, 160, 8)})
    border = sprite(pixels=False, rects={0: (0, 0, 4, 4)})
    backdrop = sprite(frames={3: [(-120, -160, 120, 160, DARK), (0, -160, 120, 160, DARK),
                                  (-120, 0, 120, 160, DARK), (0, 0, 120, 160, DARK)],
                              4: [(-120, -12, 120, 24, GREEN), (0, -12, 120, 24, GREEN)]})
    # Chunk 5 is the body font of the card and the statistics: narrow enough for their columns.
    return [logo, border, BLANK, BLANK, BLANK,
            font(10, 0, 0), font(12, 1), font(15, 1), font(11, 0), font(10, 0),
            CHARMAP, backdrop, ground_strips(), BLANK, BLANK, BLANK, BLANK,
            s16(*[round(4096 * math.sin(i * math.pi / 2048)) for i in range(1025)]),
            b'\0' * 4, b'\0' * 4,
            bytes(min(255, int(math.atan(i / 512) * 1024 / math.pi)) for i in range(513)),
            club_table(CLUB_POWER), club_table(CLUB_LOFT), club_table(CLUB_SPIN), s32(*normals),
            s32(*power_weights()), s32(*range(256)), s32(*CLUB_LOFT),
            bytes(int(16 * math.sqrt(i)) for i in range(256)), spread, par, s32(*LIE_POWER), s32(*minimap_palette())]

# ---------------------------------------------------------------- sounds (/snd)
def midi(notes, ticks=24):
    """Type-0 standard MIDI file of plain notes (MIDI note numbers) one after another, 96 ticks a beat."""
    track = bytearray()
    for n in notes:
        track += bytes([0, 0x90, n, 100, ticks, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + bytes(track)

def sounds():
    """27 slots: 22 is the menu music, 23 + course the course music, the rest are effects."""
    out = [midi([64 + i % 12]) for i in range(27)]
    out[22] = midi([67, 71, 74, 79, 74, 71, 67, 62], 96)
    out[23] = midi([60, 64, 67, 72, 67, 64, 60, 55], 96)
    out[24] = midi([62, 66, 69, 74, 69, 66, 62, 57], 96)
    return out

# ---------------------------------------------------------------- sprite slots (/s1../s4)
def pin_frames():
    frames = {29: [(-2, -2, 4, 4, RED)], 30: [(-2, -2, 4, 4, YELLOW)]}
    for f in range(4, 28):                            # 3-D pin, nearer frames are taller
        h = max(4, 30 - f)
        frames[f] = [(0, -h, 1, h, WHITE), (1, -h, 5, 3, RED)]
    return frames

def slot_packs():
    s = [BLANK] * 31
    ball = {24: 4, 30: 4, 31: 3, 32: 2, 33: 1}               # modules 27..31, built opaque
    ball.update((f, 2 + (9 - f // 3) // 3) for f in range(30) if f != 24)   # the map's ball, 0 highest
    shadow = {34: 4, 35: 3, 36: 2, 37: 1, 38: 4, 39: 2, 40: 4}   # modules 32.., built at alpha 153
    s[18] = sprite(frames=dict([(f, [(0, 0, n, n, WHITE)]) for f, n in ball.items()]
                               + [(f, [(0, 0, n, max(1, n // 2), BLACK)]) for f, n in shadow.items()]),
                   modules=[(1, 1, 0)] * 27)
    s[1] = sprite(frames=pin_frames())
    s[19] = sprite(frames={34: [(-2, -2, 4, 4, RED)]})
    s[16] = sprite(palettes=(BOX_PAL,) * 5)                   # blank, one palette per golfer
    s[21] = sprite(frames={0: [(-2, -2, 4, 4, WHITE)], 1: [(-2, -2, 5, 5, YELLOW)]})
    s[25] = sprite(frames={6: [(-1, -1, 3, 3, RED)], 7: [(-1, -1, 3, 3, RED)], 8: [(-1, -1, 3, 3, WHITE)]})
    s[27] = sprite(frames={5: [(0, 0, 51, 12, GREY)], 4: [(0, 0, 52, 12, GREY)], 3: [(0, 0, 3, 12, GREY)],
                           1: [(0, 0, 2, 14, WHITE)], 0: [(-1, 0, 3, 4, YELLOW)]})
    s[29] = sprite(frames={0: [(-100, 0, 100, 8, GREY), (0, 0, 100, 8, GREY)],
                           1: [(-100, 0, 100, 8, YELLOW), (0, 0, 100, 8, YELLOW)]})
    return s

# ---------------------------------------------------------------- /s, /m, /m1, /m2
def stage_pack():
    """Per course: panorama (12 x 7 cells of 22 px, the 154 px above the horizon: sky, light sky,
    hills), then the shared panorama tile sheet and the club distance tables."""
    out = []
    for c in range(2):
        out += [bytes([12, 7, 0]) + u16(0, 1, 2 + c), bytes([0] * 36 + [1] * 24 + [2] * 24), bytes(21)]
    a, b = club_ranges()
    return out + [tilesheet([0xFF6090E0, 0xFF90B8F0, 0xFF3C7A3C, 0xFF5A8A50])] + a + b

TERRAIN_COLOURS = [0xFF3A7D22, 0xFF5DBB3B, 0xFF8EE05A, 0xFFE8D9A0, 0xFF3060D0, 0xFF707070,
                   0xFF2A5A18, 0xFFF0F0F0]

def tile_packs():
    grey = [0xFF000000 | k * 0x010101 for k in range(256)]
    masks = sprite(nframes=1, nanims=1, palettes=(grey,), modules=[(22, 22, 0)], blank=(22, 22))
    m = [b'\0', tilesheet(TERRAIN_COLOURS), masks, bytes(TERRAIN_CODES)]
    m1 = sprite(nframes=1, nanims=1, palettes=([0xFF86C238] + [0] * 15,), modules=[(22, 22, 0)],
                blank=(22, 22), comp='4bpp')
    m2 = sprite(nframes=1, nanims=1, palettes=([0] * 2,), modules=[(22, 22, 0)], blank=(22, 22))
    return m, [m1], [m2]

# ---------------------------------------------------------------- TrigMath and ResourceLoader tables
def table_files():
    sin = u16(*[round(65536 * math.sin(2 * math.pi * k / 256)) for k in range(64)])
    f = lambda k: round(math.atan(k / 128) * 256 / math.pi)
    bits = [0] * 8
    for k in range(128):
        if f(k + 1) - f(k):
            bits[k // 16] |= 1 << (15 - k % 16)
    atan = s16(0, 1, 128, -1, 256, -1, 128, 1, 0, -1, 384, 1, 256, 1, 384, -1) + u16(*bits) \
        + s16(64, 64, 192, 192, 448, 448, 320, 320)
    flen = ''.join('/%s %d\r\n' % (n, len(d)) for n, d in (('sin.bin', sin), ('atan.bin', atan)))
    return {'sin.bin': sin, 'atan.bin': atan, 'flen.txt': flen.encode('ascii')}

def main():
    os.makedirs(OUT, exist_ok=True)
    write_pack('d1', d1_pack())
    write_pack('sp', string_pack())
    write_pack('snd', sounds())
    slots = slot_packs()
    for name, first, count in (('s1', 0, 11), ('s2', 11, 5), ('s3', 16, 2), ('s4', 18, 13)):
        write_pack(name, slots[first:first + count])
    write_pack('mnmp', [BLANK])
    write_pack('s', stage_pack())
    write_pack('ig', [green_maps(), BLANK, BLANK])
    holes = [hole_chunks(*h) for course in COURSES for h in course]
    for f in range(4):
        write_pack('h%d' % f, [c for h in holes[f * 9:f * 9 + 9] for c in h])
    m, m1, m2 = tile_packs()
    write_pack('m', m)
    write_pack('m1', m1)
    write_pack('m2', m2)
    for name, data in table_files().items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('levelTable = ' + '{%s}' % ', '.join('{%s}' % ', '.join('{%s}' % ', '.join(
        str(v) for v in row) for row in course) for course in EVENTS))

if __name__ == '__main__':
    main()
