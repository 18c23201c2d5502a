#!/usr/bin/env python3
"""Writes the game's data files, placeholder art and music into src/main/resources.
Run: python3 src/main/resources/data/gen_data.py. Formats are those of the readers in
BattleScreen.java and MapScene.java. Art: one solid rectangle or circle per image or frame."""
import os
import struct
import zlib

RES = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))  # src/main/resources
SIZES = {}
MAPS = 36  # per-map tables cover map ids 0..35


def out(path, data):
    full = os.path.join(RES, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    SIZES[path] = len(data)


# --- table encoders

def b(n):  # a count biased by -100
    assert 0 <= n <= 227
    return bytes([(n - 100) & 255])


def barr(v): return b(len(v)) + bytes(x & 255 for x in v)
def bmat(rows): return b(len(rows)) + b''.join(barr(r) for r in rows)
def b3d(mats): return b(len(mats)) + b''.join(bmat(m) for m in mats)
def harr(v): return b(len(v)) + struct.pack('<%dh' % len(v), *v)  # little-endian shorts
def hmat(rows): return b(len(rows)) + b''.join(harr(r) for r in rows)
def h3d(mats): return b(len(mats)) + b''.join(hmat(m) for m in mats)
def smat(rows): return b(len(rows)) + b''.join(sarr(r) for r in rows)


def sarr(v):  # per string an unbiased length byte, then UTF-16BE
    assert all(len(s) <= 127 and '#' not in s for s in v)
    return b(len(v)) + b''.join(bytes([len(s)]) + s.encode('utf-16-be') for s in v)


def pack(entries):  # sliceBytes/readEntry: entry count, then per entry a u16 BE length and bytes
    return bytes([len(entries)]) + b''.join(struct.pack('>H', len(e)) + e for e in entries)


def wrap(data):  # readResource: a u16 BE length, then the payload
    assert len(data) <= 32767
    return struct.pack('>H', len(data)) + data


def text_le(lines, end='\n'):  # splitLines ('\n') and readDoc ('\r\n'): BOM FF FE, UTF-16LE
    return b'\xff\xfe' + ''.join(s + end for s in lines).encode('utf-16-le')


# --- images

FONT = dict(zip('0123456789+-MENUSHOPYICRT', (  # 3x5 block glyphs, rows top to bottom
    '111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
    '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
    '000010111010000', '000000111000000', '101111111101101', '111100111100111', '110101101101101',
    '101101101101111', '111100111001111', '101101111101101', '111101101101111', '111101111100100',
    '101101010010010', '111010010010111', '111100100100111', '110101110101101', '111010010010010')))


class Img:
    """An RGBA image, transparent unless bg is given; drawing honours the clip box."""

    def __init__(self, w, h, bg=None):
        self.w, self.h, self.px, self.clip = w, h, bytearray(w * h * 4), (0, 0, w, h)
        if bg is not None:
            self.rect(0, 0, w, h, bg)

    def put(self, x, y, c):
        x0, y0, x1, y1 = self.clip
        if x0 <= x < x1 and y0 <= y < y1:
            i = (y * self.w + x) * 4
            self.px[i:i + 4] = c.to_bytes(3, 'big') + b'\xff'

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.put(i, j, c)

    def circle(self, x, y, d, c):
        for j in range(d):
            for i in range(d):
                if (2 * i + 1 - d) ** 2 + (2 * j + 1 - d) ** 2 <= d * d:
                    self.put(x + i, y + j, c)

    def text(self, x, y, s, c, outline=None):
        """Block letters 6x10 (3x5 scaled by 2), 1 px apart; an outline colour rings them."""
        for fill in ((False, True) if outline is not None else (True,)):
            for n, ch in enumerate(s):
                for k, bit in enumerate(FONT[ch]):
                    if bit == '1':
                        gx, gy = x + n * 7 + k % 3 * 2, y + k // 3 * 2
                        self.rect(gx, gy, 2, 2, c) if fill else self.rect(gx - 1, gy - 1, 4, 4, outline)

    def png(self):
        raw = b''.join(b'\0' + self.px[y * self.w * 4:(y + 1) * self.w * 4] for y in range(self.h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def label(path, s, bg):  # a solid button with a white block-letter word
    img = Img(len(s) * 7 + 3, 14, bg)
    img.text(2, 2, s, 0xFFFFFF)
    out(path, img.png())


def shade(c, t):  # t > 0 mixes towards white, t < 0 towards black
    ch = [c >> 16 & 255, c >> 8 & 255, c & 255]
    ch = [int(v + (255 - v) * t) if t > 0 else int(v * (1 + t)) for v in ch]
    return ch[0] << 16 | ch[1] << 8 | ch[2]


# --- sprites

def sprite(path, shapes, frames, seqs):
    """shapes (kind 'r'/'c', w, h, colour) in a row of path.png. path.dat, a readResource wrapper:
    modules {sx, sy, w, h}, frames (parts {module, dx, dy, transform}), sequences ({frame, ticks})."""
    mods, x = [], 0
    for kind, w, h, c in shapes:
        mods.append([x, 0, w, h])
        x += w + 1
    img = Img(x - 1, max(s[2] for s in shapes))
    for (kind, w, h, c), (mx, _, _, _) in zip(shapes, mods):
        img.circle(mx, 0, w, c) if kind == 'c' else img.rect(mx, 0, w, h, c)
    out(path + '.png', img.png())
    out(path + '.dat', wrap(hmat(mods) + h3d(frames) + h3d(seqs)))


def one(m, dx, dy):  # a frame of one part; (dx, dy) from the origin, the tile's bottom centre
    return [[m, dx, dy, 0]]


def map_sprites():
    # 0: hero on foot. Frames 0-3 up, 4-7 down, 8-11 left/right walking; 12 down, 13 side, 14 up standing.
    lean = [(-6, -14), (-7, -15), (-6, -14), (-5, -15)]
    sprite('data/sprite/0', [('r', 12, 14, 0x1E3CB4), ('r', 12, 14, 0x4A8CFF), ('r', 12, 14, 0x2E64DC)],
           [one(m, *lean[k]) for m in (0, 1, 2) for k in range(4)]
           + [one(1, -6, -14), one(2, -6, -14), one(0, -6, -14)], [[[0, 1]]])
    # 5: hero riding. Frames 0-1 up, 2-3 down, 4-5 left, 6-7 right; the second hovers 1 px higher.
    sprite('data/sprite/5', [('r', 14, 10, 0x00A0B0), ('r', 14, 10, 0x20E0F0), ('r', 14, 10, 0x10C0D0)],
           [one(m, -7, -14 - j) for m in (0, 1, 2, 2) for j in (0, 1)], [[[0, 1]]])
    # 10: villagers. Sequence k (entity column 7) idles on frames 2k and 2k+1 in colour k.
    npc = [0xE0A040, 0x40A040, 0xE06020, 0x40C0A0, 0x909090, 0xF080C0, 0xF0F0F0, 0x806040]
    sprite('data/sprite/10', [('r', 12, 14, c) for c in npc],
           [one(k, -6, -14 - j) for k in range(8) for j in (0, 1)], [[[2 * k, 8], [2 * k + 1, 8]] for k in range(8)])
    # 100: chests. Frame 0 closed, 2 open; sequence 2 (6 entries) is the opening.
    sprite('data/sprite/100', [('r', 14, 10, 0x8B4513), ('r', 14, 10, 0xC07830), ('r', 14, 10, 0xFFD700)],
           [one(0, -7, -11), one(0, -6, -11), one(2, -7, -11), one(1, -7, -11), one(1, -7, -12), one(2, -7, -12)],
           [[[0, 4]], [[2, 4]], [[0, 1], [1, 1], [3, 1], [4, 1], [5, 1], [2, 1]]])


def battler(g, kind, w, h, c):
    """Sequences 0 idle, 1 attack, 2 cast, 3 step forward, 4 low HP, 5 dead; origin at the feet."""
    x = -w // 2
    shapes = [(kind, w, h, c), (kind, w, h, shade(c, 0.4)), (kind, w, h, shade(c, 0.75)),
              (kind, w, h, shade(c, -0.5)), ('r', w, 8, 0x606060)]
    frames = [one(0, x, -h), one(0, x, -h + 1), one(1, x, -h - 2), one(2, x, -h), one(3, x, -h + 2),
              one(4, x, -8), one(0, x, -h - 1)]
    sprite('data/anim/%d' % g, shapes, frames, [[[0, 3], [1, 3]], [[2, 2], [2, 2], [0, 2]], [[3, 3], [3, 3], [0, 2]],
                                                [[6, 2], [0, 2]], [[4, 3], [4, 2]], [[5, 3]]])


def anim_sprites():
    red, bob, four = 0xE02828, [0, 1, 2, 1], lambda t: [[[k, t] for k in range(4)]]
    # 84: frame 0 an emote dot, frames 1-4 the red "!" alert; sequences 0-3 for effects and icons.
    sprite('data/anim/84', [('c', 6, 6, 0xFFFF40), ('r', 3, 6, red), ('r', 3, 8, red), ('r', 4, 10, red)],
           [one(0, -3, -6), one(1, -1, -6), one(2, -1, -8), one(3, -2, -10), one(3, -2, -12)],
           [[[k, 4 - (k > 0)], [k + 1, 4 - (k > 0)]] for k in range(4)])
    sprite('data/anim/86', [('c', 14, 14, red)], [one(0, -7, -14 - y) for y in bob], four(2))  # map monster
    sprite('data/anim/93', [('c', 16, 16, 0xA030D0)], [one(0, -8, -16 - y) for y in bob], four(2))  # boss
    # 87: hint; only frames 61 and 62 (the two blinks) matter, the rest share module 0.
    sprite('data/anim/87', [('r', 6, 6, 0x808080), ('r', 10, 10, 0xFFE040), ('r', 10, 10, 0xFF9020)],
           [one(0, -3, -6)] * 61 + [one(1, -5, -10), one(2, -5, -10)], [[[61, 3], [62, 3]]])
    # 94: the op 62 effect; 95: the battle hit. Both centred on the origin.
    for g, cs, t in ((94, (0x80C0FF, 0xA0D8FF, 0xC0E8FF), 2), (95, (0xFFF080, 0xFFB040, 0xFF7020), 1)):
        ds = (20, 32, 44) if g == 94 else (8, 14, 20)
        sprite('data/anim/%d' % g, [('c', d, d, c) for d, c in zip(ds, cs)],
               [one(m, -ds[m] // 2, -ds[m] // 2) for m in (0, 1, 2, 1)], four(t))
    # Battlers: monster stages 0 and 1 and the shop's gift pet 16 are circles, heroes 35 and 36
    # rectangles.
    battler(0, 'c', 30, 30, 0xB04020)
    battler(1, 'c', 30, 30, 0x30A030)
    battler(16, 'c', 30, 30, 0x9040E0)
    battler(35, 'r', 20, 32, 0x3060E0)
    battler(36, 'r', 18, 30, 0xE060A0)


# --- UI, music, help

def ui():
    label('data/ui/left.png', 'MENU', 0x2E8B57)
    label('data/ui/right.png', 'SHOP', 0xD2691E)
    label('data/ui/yes1.png', 'YES', 0x2EA043)
    label('data/ui/no1.png', 'NO', 0xC0392B)
    out('jian.png', Img(4, 16, 0xC0C8D8).png())
    out('data/ui/loading.png', Img(240, 24, 0x3A4A6A).png())
    for i, (c, s) in enumerate([(0xE0B030, '1'), (0x40A040, '3'), (0x4070C0, ''), (0x20B0C0, '9'), (0xD03030, '')]):
        img = Img(20, 20)
        img.circle(0, 0, 20, c)
        img.text(7, 5, s, 0xFFFFFF)
        out('data/ui/icon%d.png' % i, img.png())


def digits():
    """num.dat (loadImages): count 9, then per image a u16 BE length and a PNG: strips of 12 cells
    (0-9, '+', '-'), except styles 5 and 6, the MISS and CRIT plates."""
    cells = [(7, 10, 0xFFFFFF), (11, 13, 0xFF4040), (11, 13, 0x40FF40), (11, 13, 0xFFE040),
             (11, 13, 0xFFA040), 'MISS', 'CRIT', (7, 11, 0x60A0FF), (7, 11, 0x60FFFF)]
    pngs = []
    for cell in cells:
        if isinstance(cell, str):
            img = Img(40, 14, 0x505050 if cell == 'MISS' else 0x901010)
            img.text(6, 2, cell, 0xFFFFFF if cell == 'MISS' else 0xFFE040)
        else:
            w, h, c = cell
            img = Img(w * 12, h)
            for n, ch in enumerate('0123456789+-'):
                img.clip = (n * w, 0, n * w + w, h)
                img.text(n * w + (w - 6) // 2, (h - 10) // 2, ch, c, outline=0)
        pngs.append(img.png())
    out('data/ui/num.dat', bytes([len(pngs)]) + b''.join(struct.pack('>H', len(p)) + p for p in pngs))


def vlq(n):
    v = [n & 127]
    while n > 127:
        n >>= 7
        v.insert(0, n & 127 | 128)
    return bytes(v)


def midi(path, program, notes):
    """A format 0 Standard MIDI File at 96 ticks a beat, 120 bpm: one melody of (note, beats)."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])
    for note, beats in notes:
        ev += bytes([0, 0x90, note, 90]) + vlq(beats * 96) + bytes([0x80, note, 64])
    ev += b'\x00\xff\x2f\x00'
    out(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def music():
    midi('data/music/0.mid', 73, [(60, 1), (64, 1), (67, 1), (72, 2), (67, 1), (64, 1), (60, 2)])
    midi('data/music/1.mid', 48, [(57, 2), (60, 1), (64, 1), (69, 2), (64, 1), (60, 1), (57, 2)])


def help_doc():
    out('data/doc/help.txt', text_le(['操作说明', '方向键：行走', '5键/确认键：确认、对话、开宝箱', '左软键：游戏菜单',
                                      '右软键：游戏商城', '1键：主线任务', '3键：支线任务', '9键：御剑飞行'], '\r\n'))


# --- maps

# Map 34 (24 x 20): the hero starts at (2,4). Objects: (x, y), sequence of group 10, text line, title.
OBJ34 = [((2, 6), 0, 1, '村长'), ((4, 3), 1, 0, '猎户'), ((6, 3), 2, 0, '武师'), ((8, 3), 3, 0, '药师'),
         ((10, 3), 4, 0, '守门人'), ((12, 3), 5, 0, '郎中'), ((14, 3), 6, 0, '书生')]
OBJ35 = [((3, 10), 7, 0, '樵夫')]
CHEST34 = (3, 6, 1, 1, 2)       # x, y, closed, item 1 (金创药), 2 of them
WARP34 = (23, 10, 4, 0, 35, 1)  # walk right into (23,10): map 35, warp 0
WARP35 = (0, 10, 3, 0, 34, 1)   # walk left into (0,10): map 34, warp 0


def border(w, h, gap):
    return {(x, y) for x in range(w) for y in range(h) if x in (0, w - 1) or y in (0, h - 1)} - {gap}


def map_file(map_id, w, h, walls, paths, warp):
    """6 skipped bytes, field width 2, an ignored field, width, height (LE); section 1 ground
    {x, y from the bottom, module row << 3 (0 floor, 1 wall, 2 path, 3 warp)}, 2 walls, 3 empty."""
    def rec(x, y, code):
        return struct.pack('<hhh', x, h - 1 - y, code)
    ground = b''.join(rec(x, y, (1 if (x, y) in walls else 3 if (x, y) == warp else 2 if (x, y) in paths else 0) << 3)
                      for y in range(h) for x in range(w))
    data = bytes(6) + b'\x02\x00\x00' + struct.pack('<hh', w, h) + b'\x01' + struct.pack('<i', w * h) + ground
    data += b'\x02' + struct.pack('<i', len(walls)) + b''.join(rec(x, y, 0) for x, y in sorted(walls))
    out('data/map/%d.mid' % map_id, data + b'\x03' + struct.pack('<i', 0))


def modules():
    """/data/module/0.png: six 16x16 tiles. Set 0 (map 34) and set 4 (map 35): rows {image, sx, sy, w, h}."""
    img = Img(96, 16)
    for i, c in enumerate([0x58A858, 0x5A5A6E, 0xC8B078, 0x4060FF, 0x2E6B3A, 0x7A5230]):
        img.rect(16 * i, 0, 16, 16, c)
    out('data/module/0.png', img.png())
    for set_id, tiles in ((0, (0, 1, 2, 3)), (4, (4, 5, 2, 3))):
        out('data/module/%d.data' % set_id, wrap(hmat([[0, 16 * t, 0, 16, 16] for t in tiles])))


def maps():
    walls = border(24, 20, (23, 10)) | {(x, y) for x in range(16, 20) for y in range(2, 5)} | {(x, 12) for x in range(1, 8)}
    paths = {(x, 4) for x in range(1, 16)} | {(15, y) for y in range(4, 11)} | {(x, 10) for x in range(15, 23)}
    map_file(34, 24, 20, walls, paths, (23, 10))
    walls = border(15, 20, (0, 10)) | {(x, y) for x in (7, 8) for y in (5, 6)} | {(x, y) for x in (10, 11) for y in (13, 14)}
    map_file(35, 15, 20, walls, {(x, 10) for x in range(1, 7)}, (0, 10))
    modules()
    spawn, pool = [[]] * MAPS, [[]] * MAPS
    spawn[34], pool[34] = [6, 16, 18, 16], [1, 2, 0, 1]  # two spawn tiles; levels 1..2, monsters 0 and 1
    out('data/mapmon.dat', wrap(bmat(spawn) + bmat(pool)))


# --- scripts (/ev)

def s16(text):
    assert len(text) <= 60 and '#' not in text
    return list(text.encode('utf-16-be'))


def talk(e): return [2, 1, e]                                    # op 2: wait for a talk to entity e
def msg(e, text): return [14, 2, e, len(text)] + s16(text)       # op 14: message titled by entity e
def speak(who, text): return [43, 3, who, 0, len(text)] + s16(text)  # op 43: titled speakerNames[who]


def choice(options, jumps):  # op 8: options, then s16 BE jumps counted from the end of the op
    body = [8, len(options)]
    for o in options:
        body += [len(o)] + s16(o)
    return body + list(struct.pack('>%dh' % len(jumps), *jumps))


LOOP = [19]


def scripts34():
    gold, fight, reward = [36, 2, 10, 10], [7, 3, 1, 2, 0], [9, 2, 0, 3]  # 10x10 gold; monster 1 level 2; item 0 x3
    return [
        # 0 talk (猎户, entity 2): message, unlock the '9' riding key (op 63), side quest 0 -> 1 (op 70)
        talk(2) + msg(2, '村外的妖怪越来越多了，帮我除掉它们吧。') + [63, 1, 0] + [70, 2, 0, 1] + LOOP,
        # 1 choice (武师, entity 3): option 0 gold (op 36), option 1 a scripted battle (op 7)
        talk(3) + msg(3, '年轻人，你想要什么？') + choice(['讨些盘缠', '切磋武艺'], [0, len(gold) + 1])
        + gold + LOOP + fight + LOOP,
        # 2 reward, the first time (药师, entity 4): item (op 9), message, main quest step (op 67); ends
        talk(4) + reward + msg(4, '这些草药你拿去用吧。') + [67, 0, 0],
        # 3 reward, every later time: waits until script 2 is done (op 4)
        [4, 2, 34, 2] + talk(4) + reward + msg(4, '草药还有，再拿一些吧。') + LOOP,
        # 4 the op 5 gate (守门人, entity 5): without shop item 10: message, shop group 7, restart
        #   (mode 3); once item 10 is owned, mode 1 ends this script, which lets script 5 run
        talk(5) + [5, 1, 1] + msg(5, '前方剧情尚未开启，需开启完整版才能继续。') + [5, 1, 2] + [5, 1, 3] + LOOP,
        # 5 past the gate: waits until script 4 is done
        [4, 2, 34, 4] + talk(5) + msg(5, '完整版已开启，前路畅通！') + speak(0, '新的旅程开始了。') + LOOP,
        # 6 heal prompt (郎中, entity 6): op 66 1 rewinds the script itself
        talk(6) + [66, 1, 1],
        # 7 save prompt (书生, entity 7): op 66 0 must be followed by a waiting op (an op 19 there
        #   would clear the prompt in the same frame), so the pair repeats, then a message and a loop
        (talk(7) + [66, 1, 0]) * 8 + talk(7) + msg(7, '要记录进度时再来找我。') + LOOP,
    ]


def ev():
    """/ev: a pack with one entry per map: script count, then per script a u16 BE length and body."""
    entries = [b'\x00'] * MAPS
    # map 35: the 樵夫 (entity 1) talks through script 0, which op 10 on another map can mark done
    for m, s in ((34, scripts34()), (35, [talk(1) + msg(1, '村外妖怪出没，小心行事。') + LOOP])):
        entries[m] = bytes([len(s)]) + b''.join(struct.pack('>H', len(x)) + bytes(v & 255 for v in x) for x in s)
    out('ev', pack(entries))


# --- data.bin

ITEMS = [  # name, description, category, kind, amount, price / 10
    ('止血草', '恢复50生命', 0, 1, 5, 5), ('金创药', '恢复150生命', 0, 1, 15, 15),
    ('回气丹', '恢复50法力', 0, 2, 5, 8), ('还魂丹', '复活同伴', 0, 3, 1, 30),
    ('铁矿', '材料', 1, 0, 0, 2), ('兽皮', '材料', 1, 0, 0, 2), ('舍利', '顶级材料', 1, 0, 0, 100),
    ('灵木', '材料', 1, 0, 0, 3), ('寒玉', '材料', 1, 0, 0, 5), ('火晶', '材料', 1, 0, 0, 5),
    ('妖丹', '材料', 1, 0, 0, 8), ('蛛丝', '材料', 1, 0, 0, 2), ('兽牙', '材料', 1, 0, 0, 3),
    ('彩霞', '攻击加20', 2, 4, 20, 0), ('青锋剑', '攻击加5', 2, 4, 5, 20), ('玄铁剑', '攻击加8', 2, 4, 8, 40),
    ('流云剑', '攻击加12', 2, 4, 12, 60), ('斩影', '攻击加20', 2, 4, 20, 0), ('紫电剑', '攻击加15', 2, 4, 15, 90),
    ('桃木剑', '攻击加3', 2, 4, 3, 10),
]
SKILLS = [  # name, mp cost, power % (a signed byte, so at most 127), kind
    ('剑气斩', 3, 120, 0), ('雷光诀', 5, 105, 1), ('回春术', 4, 120, 2), ('金刚诀', 4, 50, 3),
    ('烈焰掌', 6, 125, 0), ('冰魄术', 6, 110, 1), ('流星剑', 8, 127, 0), ('清心诀', 6, 127, 2),
    ('铁壁术', 5, 80, 3), ('风刃', 4, 115, 0), ('落雷', 9, 115, 1), ('妖爪', 2, 110, 0),
    ('毒牙', 3, 115, 0), ('横扫', 5, 100, 1), ('吐息', 6, 110, 1), ('硬甲', 3, 60, 3),
    ('吸血', 4, 110, 0), ('怒吼', 4, 70, 3), ('治愈', 5, 100, 2),
]
MONSTERS = ('野狼 山猪 毒蛇 蝙蝠 树妖 石怪 狐妖 蛛精 鬼火 骷髅 蛇妖 熊怪 鹰妖 蝎精 水鬼 狼王 花妖 山魈 火鸦 冰蚕 '
            '黑熊 赤蟒 夜叉 僵尸 木魅 雷兽 青牛 石像 沙虫 毒蛙 蟾妖 刺猬 鼠妖 猴妖 龟精').split()


def stats(t, v):  # 16 bytes: (min, max) of base stat0, growth0, ..., base stat3, growth3
    s = 6 + t + v
    return [s, s + 2, 1, 2 + t // 3, s, s + 2, 1, 2, s - v, s + 2 - v, 1, 2 + t // 3, s, s + 2, 1, 2]


def data3():
    areas, cells = [''] * MAPS, [[]] * MAPS
    areas[34], areas[35] = '青石村', '村外小径'
    cells[34], cells[35] = [2, 2, -1, -1, -1, 35], [3, 2, -1, -1, 34, -1]  # x, y, exits up, down, left, right
    heroes = [[14, 16, 2, 3, 12, 14, 2, 3, 14, 16, 2, 3, 12, 14, 1, 2], [12, 14, 2, 3, 14, 16, 2, 3, 12, 14, 2, 3, 12, 14, 1, 2]]
    return (b'\0\0' + barr([10, 20, 30, 45])
            + bmat([[60, 90, 100], [40, 75, 95, 100], [25, 55, 85, 100], [10, 40, 75, 95, 100]])
            + bmat([[0, 1, 2, 3], [4, 5, 6, 7, 8], [9, 10, 11, 12], [13, 14, 15], [16, 17, 18, 19]])
            + harr([100, 150, 200, 250, 300]) + barr([10, 20])
            + b3d([[stats(t, 0), stats(t, 1)] for t in range(5)] + [heroes])
            + sarr(['林风', '苏雪']) + sarr(list('猛铁聚回迅')) + sarr(list('攻壁灵春影'))
            + sarr(MONSTERS) + sarr(['旁白', '林风', '苏雪', '村长'])
            # side quests by id, then the main quest last
            + smat([['猎户的委托', '猎户请你除掉村外作乱的妖怪。'], ['药师的心愿', '去村外小径找樵夫打听草药的下落。'],
                    ['初入江湖', '向村里的人打听消息，寻找出村的道路。']])
            + sarr(areas) + bmat(cells) + barr([0, 0]))


def data4():
    return (b'\0\0' + smat([[n, d] for n, d, *_ in ITEMS]) + bmat([r[2:] for r in ITEMS])
            + sarr([s[0] for s in SKILLS]) + bmat([[m, p, k, 0] for _, m, p, k in SKILLS]))


def data12():
    def offs(d): return [[0, 0], [0, -d], [0, d], [-d, 0], [d, 0]]
    return (b'\0\0' + bmat([[0, 0, 1, 1], [0, 0, 1, 1], [0, 0, 1, 1, 0, 0, 1, 1], [0, 0]])
            + bmat([[0, 4, 8, 8], [0, 4, 8, 8], [0, 4, 8, 8], [0, 2, 4, 6]])
            + b3d([offs(4), offs(4), offs(16), offs(8)]) + barr([0, 0, -1, 1]) + barr([-1, 1, 0, 0])
            + bmat([[0] * 10] * 5) + bmat(offs(16)))


def data15():  # map -> module set (35 uses set 4), module-set PNG ids, no ride paths
    return b'\0\0' + barr([0] * 35 + [4]) + bmat([[0]] * 5) + b3d([])


def data16():
    labels = [['金币5000', '购买5000金币，让旅途更轻松。'], ['全员升级1级', '全队人物立刻提升1级。'],
              ['双倍经验', '此后所有战斗获得双倍经验。'], ['御剑飞行', '学会御剑之法，按9键飞行。'],
              ['免费礼包', '消费满额即可免费领取礼包。']]
    limits = [int(i in (2, 3, 6, 7, 8, 10)) for i in range(11)]
    return b'\0\0' + smat(labels) + bmat([]) + smat([]) + barr([0] * 11) + barr(limits)


def map_chunk(objs, doors, warps):
    """Data 0 chunk, raw counts: tileInfo (entity k is object row k-1), objects, triggers, npcs,
    doors, warps. Object: x, y, group 10, kind 0, drawn and solid, text line, 0, sequence, 0, 0."""
    def table(rows): return bytes([len(rows)]) + b''.join(bytes([len(r)]) + bytes(r) for r in rows)
    return (bytes([len(objs)]) + bytes(range(len(objs))) + table([[x, y, 10, 0, 1, line, 0, seq, 0, 0]
                                                               for (x, y), seq, line, _ in objs])
            + table([]) + table([]) + table(doors) + table(warps))


def data_bin():
    """loadData(n): a pack of 17 entries; 0-2 are packs per map id 0..35."""
    d0, d1, d2 = [b''] * MAPS, [b''] * MAPS, [b''] * MAPS
    for m, objs, doors, warp, line in ((34, OBJ34, [CHEST34], WARP34, '年轻人，村外妖怪横行，路上小心！'),
                                       (35, OBJ35, [], WARP35, '村外妖怪出没，小心行事。')):
        d0[m] = map_chunk(objs, doors, [warp])
        d1[m], d2[m] = text_le([line]), text_le([o[3] for o in objs])
    entries = [b''] * 17
    entries[0], entries[1], entries[2], entries[3], entries[4] = pack(d0), pack(d1), pack(d2), data3(), data4()
    entries[12], entries[15], entries[16] = data12(), data15(), data16()
    out('data/data.bin', pack(entries))


def main():
    for job in (data_bin, ev, maps, map_sprites, anim_sprites, ui, digits, music, help_doc):
        job()
    for path in sorted(SIZES):
        print('%6d  %s' % (SIZES[path], path))
    print('%6d  total, %d files' % (sum(SIZES.values()), len(SIZES)))


if __name__ == '__main__':
    main()
