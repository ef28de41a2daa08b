#!/usr/bin/env python3
"""Builds the data the game reads, in the formats GameScreen's readers expect, into
src/main/resources: the archive index head.bfc and its archive 1.bfc, which also holds the level
files lvl_nr_1.sld ... lvl_nr_50.sld under their names' keys, and the MIDI sounds. All art is a blank placeholder: one-colour
PNGs, and fonts of 5x7 dot-matrix glyphs. Run it from the project root: python3 tools/make_data.py
"""
import math
import os
import struct
import unicodedata
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- keys

def crc16_table():
    table = []
    for i in range(256):
        value, temp = 0, i << 8
        for _ in range(8):
            value = ((value << 1) ^ 4129) if (value ^ temp) & 0x8000 else value << 1
            value &= 0xFFFF
            temp <<= 1
        table.append(value)
    return table


TABLE = crc16_table()


def crc16(name):
    """The key GameScreen.crc16 gives a name that the code spells out."""
    crc = 0xFFFF
    for ch in name:
        for byte in ((ord(ch) >> 8) & 0xFF, ord(ch) & 0xFF):
            crc = TABLE[(byte ^ (crc >> 8)) & 0xFF] ^ ((crc << 8) & 0xFFFF)
    return crc


def key(k):
    return crc16(k) if isinstance(k, str) else k & 0xFFFF


# ---------------------------------------------------------------- PNG

def png(width, height, pixel):
    """pixel(x, y) gives (r, g, b, a)."""
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def plain(width, height, rgb):
    return png(width, height, lambda x, y: rgb + (255,))


def font_strip(glyphs, height, rgb):
    """A font strip: the glyphs side by side, each a list of its lit (x, y) dots, drawn from row 2
    down, below the title bar's last row where a menu line starts; each comes with its width."""
    lit, start = set(), 0
    for width, dots in glyphs:
        lit.update((start + x, 2 + y) for x, y in dots)
        start += width
    return png(start, height, lambda x, y: rgb + (255,) if (x, y) in lit else (0, 0, 0, 0))


# ---------------------------------------------------------------- archive

class Archive:
    def __init__(self):
        self.entries = {}

    def add(self, k, data):
        k = key(k)
        if k in self.entries and self.entries[k] != data:
            raise ValueError('two different entries under key %d' % k)
        self.entries[k] = data

    def image(self, name_key, palette_key, width, height, rgb):
        self.add(name_key, plain(width, height, rgb))
        # A plain PNG needs no palette, but the cached image loaders look its key up.
        self.add(palette_key, b'\0')

    def write(self, folder):
        blobs, offsets = bytearray(), {}
        index = bytearray(struct.pack('>H', len(self.entries)))
        for k in sorted(self.entries):
            data = self.entries[k]
            # Alike entries share one stored copy: same archive, same offset.
            if data not in offsets:
                offsets[data] = len(blobs)
                blobs += data
            off, size = offsets[data], len(data)
            index += struct.pack('>Hb', k, -1) + off.to_bytes(3, 'big') + bytes([1]) + size.to_bytes(3, 'big')
        with open(os.path.join(folder, 'head.bfc'), 'wb') as f:
            f.write(index)
        with open(os.path.join(folder, '1.bfc'), 'wb') as f:
            f.write(blobs)


# ---------------------------------------------------------------- text

LANGUAGES = ['English', 'Deutsch', 'Français', 'Italiano', 'Español']

# Group 0: in-game texts; group 1: menu items and the on/off labels; group 2: the help text;
# group 3: the confirm dialog lines. The ids the code reads are noted beside each.
TEXTS = {
    'en': [
        ['Well done!', 'Stage', 'Goal', '', 'Start', 'Moves'],
        LANGUAGES + ['Sound', 'Exit the game?', 'Play', 'Stage', 'Options', 'Help', 'Reset progress', 'Exit',
                     'Language', 'Resume', 'Restart stage', 'Quit stage', 'Quit this stage?', '', '', '', '',
                     'On', 'Off'],
        ['Guide the sheep to the goal. Press an arrow key and the sheep slides until something stops it. '
         'Doors, switches, portals and boulders change the way. Fire looks around the level. '
         'The right soft key opens the menu. Each stage you clear opens the next one.'],
        ['Reset all progress?', 'Are you sure?'],
    ],
    'de': [
        ['Gut gemacht!', 'Stufe', 'Ziel', '', 'Start', 'Züge'],
        LANGUAGES + ['Ton', 'Spiel beenden?', 'Spielen', 'Stufe', 'Optionen', 'Hilfe', 'Fortschritt löschen',
                     'Beenden', 'Sprache', 'Weiter', 'Stufe neu', 'Stufe verlassen', 'Stufe verlassen?', '', '',
                     '', '', 'An', 'Aus'],
        ['Führe das Schaf ins Ziel. Mit einer Pfeiltaste rutscht das Schaf, bis es etwas aufhält. '
         'Türen, Schalter, Portale und Felsen ändern den Weg. Feuer schaut sich im Level um. '
         'Die rechte Softtaste öffnet das Menü. Jede geschaffte Stufe öffnet die nächste.'],
        ['Fortschritt löschen?', 'Bist du sicher?'],
    ],
    'fr': [
        ['Bravo !', 'Niveau', 'But', '', 'Départ', 'Coups'],
        LANGUAGES + ['Son', 'Quitter le jeu ?', 'Jouer', 'Niveau', 'Options', 'Aide', 'Effacer la partie',
                     'Quitter', 'Langue', 'Reprendre', 'Recommencer', 'Quitter le niveau', 'Quitter ce niveau ?',
                     '', '', '', '', 'Oui', 'Non'],
        ['Guide le mouton jusqu\'au but. Une flèche le fait glisser jusqu\'à un obstacle. '
         'Portes, leviers, portails et rochers changent le chemin. Feu regarde le niveau. '
         'La touche droite ouvre le menu. Chaque niveau réussi ouvre le suivant.'],
        ['Effacer la partie ?', 'Es-tu sûr ?'],
    ],
    'it': [
        ['Bravo!', 'Livello', 'Meta', '', 'Via', 'Mosse'],
        LANGUAGES + ['Audio', 'Uscire dal gioco?', 'Gioca', 'Livello', 'Opzioni', 'Aiuto', 'Azzera i progressi',
                     'Esci', 'Lingua', 'Riprendi', 'Ricomincia', 'Esci dal livello', 'Uscire dal livello?',
                     '', '', '', '', 'Sì', 'No'],
        ['Porta la pecora alla meta. Con una freccia la pecora scivola finché qualcosa la ferma. '
         'Porte, leve, portali e massi cambiano la strada. Fuoco guarda il livello. '
         'Il tasto destro apre il menu. Ogni livello superato apre il seguente.'],
        ['Azzerare i progressi?', 'Sei sicuro?'],
    ],
    'es': [
        ['¡Bien hecho!', 'Nivel', 'Meta', '', 'Salida', 'Jugadas'],
        LANGUAGES + ['Sonido', '¿Salir del juego?', 'Jugar', 'Nivel', 'Opciones', 'Ayuda', 'Borrar progreso',
                     'Salir', 'Idioma', 'Seguir', 'Reiniciar', 'Dejar el nivel', '¿Dejar el nivel?', '', '', '',
                     '', 'Sí', 'No'],
        ['Lleva la oveja a la meta. Con una flecha la oveja se desliza hasta que algo la para. '
         'Puertas, palancas, portales y rocas cambian el camino. Fuego mira el nivel. '
         'La tecla derecha abre el menú. Cada nivel superado abre el siguiente.'],
        ['¿Borrar el progreso?', '¿Estás seguro?'],
    ],
}
# The string files, in the order the language action's values 0..4 pick them.
STRING_KEYS = [('en', 133), ('de', -24943), ('fr', -9097), ('it', 3400), ('es', 20266)]


def string_file(groups):
    """One byte per character: a byte 1, the group count, the group offsets, then per group the
    string count, a 4-byte header per string (length with its flag byte, offset of its data) and
    the strings, each a flag byte and its characters."""
    bodies = []
    for strings in groups:
        head, data = bytearray(struct.pack('>H', len(strings))), bytearray()
        for s in strings:
            encoded = s.encode('latin-1')
            head += struct.pack('>HH', len(encoded) + 1, len(data))
            data += b'\0' + encoded
        bodies.append(bytes(head + data))
    out, offset = bytearray([1, len(groups)]), 0
    for body in bodies:
        out += struct.pack('>H', offset)
        offset += len(body)
    return bytes(out + b''.join(bodies))


# ---------------------------------------------------------------- menus

def act(kind, kind_type, value=0):
    """An action: kind in bits 16-23, its type in bits 8-15, its value in the low byte (255 is -1)."""
    return (kind << 16) | (kind_type << 8) | (value & 0xFF)


END = act(1, 255)


def goto(screen):
    return act(1, screen)


def text(index):
    return (1 << 16) | index  # menu item names are string group 1


# screen: (back screen of the right soft key, entry actions, exit actions, frames);
# a frame: (name, left soft key image, right soft key image, actions).
OK, BACK = 1, 0
SCREENS = [
    (255, [], [], [(text(i), OK, -1, [act(0, 10, i), END]) for i in range(5)]),       # 0 language
    (255, [], [], [(text(5), OK, -1, [act(2, 0), END])]),                              # 1 sound
    (2, [], [], [(text(7), OK, -1, [goto(4)]), (text(9), OK, -1, [goto(5)]),             # 2 main menu
                 (text(10), OK, -1, [act(0, 11)]), (text(11), OK, -1, [act(0, 12)]),
                 (text(12), OK, -1, [act(0, 13)])]),
    (255, [], [], [(text(14), OK, BACK, [END]), (text(15), OK, BACK, [act(0, 6), END]),  # 3 in-game
                   (text(16), OK, BACK, [goto(6)])]),
    (2, [act(0, 2)], [], [(text(8), OK, BACK, [act(2, 1), act(0, 3)])]),              # 4 stage
    (2, [], [], [(text(5), -1, BACK, [act(2, 0)]), (text(13), OK, BACK, [goto(7)])]),  # 5 options
    (3, [], [], [(text(17), OK, BACK, [act(0, 5), END])]),                            # 6 quit stage?
    (5, [], [], [(text(i), OK, BACK, [act(0, 10, i), goto(5)]) for i in range(5)]),    # 7 language
]


def groups_file():
    def ints(values):
        return bytes([len(values)]) + b''.join(struct.pack('>i', v) for v in values)

    out = bytearray([len(SCREENS)])
    for back, entry, leave, frames in SCREENS:
        out += bytes([len(frames), 0, back]) + struct.pack('>i', 0) + b'\0' + ints(entry) + ints(leave)
        for name, left, right, actions in frames:
            out += struct.pack('>ibb', name, left, right) + ints(actions)
    return bytes(out)


# ---------------------------------------------------------------- fonts

def font_chars():
    chars = set(chr(c) for c in range(32, 127))
    for groups in TEXTS.values():
        for strings in groups:
            for s in strings:
                chars.update(s)
    return sorted(chars)


# The dot-matrix glyphs: per character its rows, top first, two hex digits a row, the 16s bit the
# leftmost of five dots. Capitals and digits stand on rows 0-6; descenders reach row 7.
DOTS = dict(zip(
    '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!"#$%&\'()*+,-./:;<=>?@[\\]^_`{|}~',
    '0E11131519110E 040C040404040E 0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E '
    '0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C '
    '0E1111111F1111 1E11111E11111E 0E11101010110E 1C12111111121C 1F10101E10101F 1F10101E101010 '
    '0E11101711110F 1111111F111111 0E04040404040E 0702020202120C 11121418141211 1010101010101F '
    '111B1515111111 11111915131111 0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211 '
    '0F10100E01011E 1F040404040404 1111111111110E 11111111110A04 1111111515150A 11110A040A1111 '
    '1111110A040404 1F01020408101F '
    '00000E010F110F 1010161911111E 00000E1010110E 01010D1311110F 00000E111F100E 0609081C080808 '
    '00000F11110F010E 10101619111111 04000C0404040E 020006020202120C 10101214181412 '
    '0C04040404040E 00001A15151111 00001619111111 00000E1111110E 00001E11111E1010 '
    '00000F11110F0101 00001619101010 00000F100E011E 08081C08080906 0000111111130D '
    '00001111110A04 0000111115150A 0000110A040A11 00001111110F010E 00001F0204081F '
    '04040404040004 0A0A0000000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303 0C12140815120D '
    '04040000000000 02040808080402 08040202020408 0004150E150400 0004041F040400 0000000000040408 '
    '0000001F000000 00000000000004 00010204081000 00000400000400 0000040000040408 02040810080402 '
    '00001F001F0000 08040201020408 0E110102040004 0E11010D15150E 0E08080808080E 00100804020100 '
    '0E02020202020E 040A1100000000 0000000000001F 08040000000000 02040408040402 04040404040404 '
    '08040402040408 00000815020000'.split()))
# The marks of the accented letters, by their Unicode combining mark: the rows each sets.
MARKS = {'0300': {0: 0x08, 1: 0x04}, '0301': {0: 0x02, 1: 0x04}, '0302': {0: 0x04, 1: 0x0A},
         '0303': {0: 0x0D, 1: 0x16}, '0308': {1: 0x0A}, '0327': {7: 0x04}}


def glyph_rows(c):
    if c in '¡¿':
        return [0] + glyph_rows({'¡': '!', '¿': '?'}[c])[::-1]  # upside down, below the line
    parts = unicodedata.decomposition(c).split()
    if parts:
        rows = glyph_rows(chr(int(parts[0], 16))) + [0]
        for row, value in MARKS[parts[1]].items():
            rows[row] = value
        return rows
    return [int(DOTS[c][i:i + 2], 16) for i in range(0, len(DOTS[c]), 2)]


def glyph(c):
    """A glyph's width and its lit dots: its blank columns left and right are cut off; a space is
    3 blank columns."""
    if c == ' ':
        return 3, []
    lit = [(x, y) for y, row in enumerate(glyph_rows(c)) for x in range(5) if row >> (4 - x) & 1]
    left = min(x for x, y in lit)
    return max(x for x, y in lit) - left + 1, [(x - left, y) for x, y in lit]


def add_font(archive, image_key, palette_key, widths_key, table_key, height, rgb):
    chars = font_chars()
    glyphs = [glyph(c) for c in chars]
    archive.add(image_key, font_strip(glyphs, height, rgb))
    archive.add(palette_key, b'\0')
    archive.add(widths_key, bytes(width for width, dots in glyphs))
    archive.add(table_key, b''.join(struct.pack('>h', ord(c)) for c in chars))


# ---------------------------------------------------------------- levels

FLOOR, WALL_TOP, WALL_SIDE, GOAL = 1, 2, 3, 75
THEMES = ['grass', 'snow']
# The theme of each stage, as GameScreen.initGame lists it.
STAGE_THEME = [0, 0, 0, 1, 1] * 10


def slide(grid, pos, step):
    x, y = pos
    while grid[y + step[1]][x + step[0]] != '#':
        x, y = x + step[0], y + step[1]
        if grid[y][x] == 'G':
            return (x, y)
    return (x, y)


def solve(grid, start):
    """Breadth-first search over the stops of the sliding sheep; returns the stops to the goal."""
    paths, todo = {start: [start]}, [start]
    while todo:
        pos = todo.pop(0)
        for step in ((1, 0), (-1, 0), (0, 1), (0, -1)):
            nxt = slide(grid, pos, step)
            if nxt not in paths:
                paths[nxt] = paths[pos] + [nxt]
                if grid[nxt[1]][nxt[0]] == 'G':
                    return paths[nxt]
                todo.append(nxt)
    return None


def level_grid(stage):
    """A walled room with a few rocks, the start in the top left corner and the goal in the bottom
    right one; the top row and the right column stay clear, so right then down always wins."""
    width, height = 7 + stage % 5, 6 + stage % 4
    grid = [['#' if x in (0, width - 1) or y in (0, height - 1) else '.' for x in range(width)]
            for y in range(height)]
    seed = stage * 7919
    for _ in range(stage % 6):
        seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF
        x, y = 1 + seed % (width - 3), 2 + (seed >> 8) % (height - 3)
        grid[y][x] = '#'
    grid[height - 2][width - 2] = 'G'
    return grid


# Stages that show the level markers, each solvable as noted. On the map: S start, G goal,
# _ a hole, a b c d the turn tiles 11 12 13 14, * a cell spelt out below it (x, y): bytes.
SPECIAL = {
    # down, up, right, up, left, down, right
    2: (['#######', '#.b...#', '#.....#', '#S...a#', '#d....#', '#..c.G#', '#######'], {}),
    # right: the portal takes the sheep to the lower one, a checkpoint; right there falls in
    # the hole and the stage goes on from the checkpoint; down, right
    3: (['#######', '#S.*..#', '#.....#', '#.....#', '#..*._#', '#....G#', '#######'],
        {(3, 1): [120, FLOOR, -14, 1], (3, 4): [120, FLOOR, -14, 1, -15, 1]}),
    # right: stops before the closed gate, and the switch passed on the way opens it; right, down
    6: (['#######', '#...#.#', '#S*.*.#', '#...#.#', '#.....#', '#....G#', '#######'],
        {(2, 2): [120, 73, -13, 4, 2, 0], (4, 2): [120, FLOOR, -12, 0]}),
    # right pushes the block to the far wall; down, right
    7: (['#######', '#.....#', '#.....#', '#S*...#', '#.....#', '#....G#', '#######'],
        {(2, 3): [120, FLOOR, -18]}),
    # right, down wins; down runs into the creature and the stage goes on from the start
    8: (['#######', '#..S..#', '#.....#', '#..*..#', '#.....#', '#....G#', '#######'],
        {(3, 3): [120, FLOOR, -10, 100, 1, 0]}),
}
TURNS = {'a': 11, 'b': 12, 'c': 13, 'd': 14}


def level_file(stage):
    extras = {}
    if stage in SPECIAL:
        rows, extras = SPECIAL[stage]
        grid = [list(row) for row in rows]
        start = next((x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c == 'S')
        nodes = {}
    else:
        grid = level_grid(stage)
        start = (1, 1)
        path = solve(grid, start)
        if path is None:
            raise ValueError('stage %d cannot be solved' % stage)
        # The opening camera walks these stops back from the goal to the start.
        nodes = {p: i for i, p in enumerate(path[1:-1], 1)}
    height, width = len(grid), len(grid[0])
    out = bytearray([width, height, STAGE_THEME[stage - 1]])
    for y in range(height):
        for x in range(width):
            c = grid[y][x]
            if (x, y) in extras:
                cell = list(extras[(x, y)])
            elif c == '#':
                cell = [121, WALL_TOP, WALL_SIDE]
            elif c == '_':
                cell = []
            else:
                cell = [120, GOAL if c == 'G' else TURNS.get(c, FLOOR)]
            if (x, y) == start:
                cell += [-16]
            elif (x, y) in nodes:
                cell += [-15, nodes[(x, y)]]
            out += bytes([len(cell)] + [b & 0xFF for b in cell])
    return bytes(out)


# ---------------------------------------------------------------- sounds

def midi(notes):
    track = bytearray(b'\x00\xff\x51\x03\x07\xa1\x20')  # 120 beats a minute
    for note in notes:
        track += bytes([0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x40])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + bytes(track))


SOUNDS = {
    'theme': [60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 72, 69, 65, 62],
    'level_done': [72, 76, 79, 84],
    'death': [60, 56, 52, 48],
    'boulder': [40, 38],
    'portal_in': [72, 79],
    'portal_out': [79, 72],
    'open_door': [55, 59],
    'close_door': [59, 55],
}


# ---------------------------------------------------------------- everything

def build():
    a = Archive()
    grey, white, black = (128, 128, 128), (255, 255, 255), (0, 0, 0)
    a.image(5181, -9746, 96, 66, (240, 240, 240))                       # logo
    a.image(-6926, 10529, 24, 9, (40, 160, 40))                          # soft key 1: ok
    a.image(12759, -1020, 24, 9, (200, 60, 60))                          # soft key 0: back / menu
    a.image(-20385, 32140, 24, 9, (60, 60, 200))                         # soft key 2
    angles = range(360)
    a.add('sm_sin.bin', b''.join(struct.pack('>h', round(1000 * math.sin(math.radians(d)))) for d in angles))
    a.add('sm_cos.bin', b''.join(struct.pack('>h', round(1000 * math.cos(math.radians(d)))) for d in angles))
    for lang, k in STRING_KEYS:
        a.add(k, string_file(TEXTS[lang]))
    a.add(4123, groups_file())
    add_font(a, 28923, -17112, 65, 20125, 10, white)
    add_font(a, 4125, -8754, 24743, 11899, 12, white)
    # title screens and menus
    a.image(-7279, 11842, 9, 9, black)         # left arrow
    a.image(-15592, 3787, 9, 9, black)         # right arrow
    a.image(21119, -24660, 9, 9, black)
    a.image(29430, -16603, 9, 9, black)
    a.image(24993, -21390, 9, 6, black)        # up arrow
    a.image(13503, -1684, 9, 6, black)         # down arrow
    a.image(-16885, 29656, 21, 28, (60, 150, 60))     # ground strip
    a.image(25052, -21489, 104, 40, (250, 220, 120))  # title
    a.image(26190, -21603, 112, 10, (250, 250, 250))  # press a key
    a.image(10835, -6272, 34, 24, (120, 90, 60))      # fence
    a.image(-13561, 1748, 92, 10, (80, 170, 80))      # hill
    for k, p in ((-5662, 9265), (705, -12526), (12165, -7594)):        # clouds
        a.image(k, p, 30, 12, white)
    for k, p in ((-4952, 8571), (1931, -13736), (10959, -6372), (-15892, 3135), (32301, -19458),
                 (-27378, 22749), (-18358, 30105), (21353, -24902), (-15500, 3751), (10327, -6780),
                 (1299, -14144)):                                       # walking sheep
        a.image(k, p, 36, 20, (245, 245, 245))
    for k in range(3):
        a.image('scrollBar%d.pim' % k, 'scrollBar%d.ppl' % k, 5, 5, white)
    # levels
    sizes = [1, 4, 4, 4, 4, 3, 0, 4, 2, 9, 9, 6, 9]
    for i, n in enumerate(sizes):
        for j in range(n):
            a.image('sheep_%d_%d.pim' % (i, j), 'sheep_%d_%d.ppl' % (i, j), 15, 15, (250, 250, 250))
    for k, p in ((-28482, 23917), (31645, -18866), (22233, -25846)):  # bubbles
        a.image(k, p, 8, 8, (170, 210, 250))
    a.image(28560, -23997, 4, 4, white)                                 # snow
    a.image(-117, 12888, 16, 16, (250, 210, 40))                        # badge
    a.image(-1744, 13539, 15, 15, (230, 230, 230))
    for level in range(len(THEMES)):
        for i in range(4):
            a.image('doorVert_%d_%d.pim' % (level, i), 'doorVert_%d_%d.ppl' % (level, i), 15, 30, (150, 100, 50))
            a.image('doorHori_%d_%d.pim' % (level, i), 'doorHori_%d_%d.ppl' % (level, i), 30, 15, (150, 100, 50))
        for i in range(6):
            a.image('popup_%d_%d.pim' % (level, i), 'popup_%d_%d.ppl' % (level, i), 15, 15, (200, 60, 60))
        a.image('sSlide_%d.pim' % level, 'sSlide_%d.ppl' % level, 15, 15, (200, 200, 120))
        for i in range(2):
            a.image('mSlide_%d_%d.pim' % (level, i), 'mSlide_%d_%d.ppl' % (level, i), 15, 15, (200, 200, 120))
    # tiles: 78 types a theme; the animated ones have a top (T) and a side (D) image a variant
    animated = {'grass': {t: 4 for t in (4, 5, 10, 11, 12, 13, 14, 15, 18, 19, 22, 23, 24, 25, 26, 29, 32, 35,
                                         38, 39, 52, 53, 54, 75)},
                'snow': dict([(1, 2), (52, 2), (53, 2), (54, 2)] + [(t, 4) for t in (11, 12, 13, 14, 55, 56, 57,
                                                                                        58, 60, 61, 62, 63, 75)])}
    for theme in THEMES:
        floor = (90, 180, 70) if theme == 'grass' else (225, 235, 245)
        for t in range(78):
            rgb = {FLOOR: floor, WALL_TOP: grey, WALL_SIDE: (90, 90, 90), GOAL: (250, 210, 40)}.get(t, (190, 160, 110))
            if t in animated[theme]:
                for v in range(animated[theme][t]):
                    for face in 'TD':
                        name = '%s_%d_%d_%s' % (theme, t, v, face)
                        a.image(name + '.pim', name + '.ppl', 15, 15, rgb)
            else:
                # Walls show their side; a floor tile shows only its top, so a hole stays open.
                name = '%s_%d_0' % (theme, t)
                a.image(name + '.pim', name + '.ppl', 15, 30 if t in (WALL_TOP, WALL_SIDE) else 15, rgb)
    for stage in range(1, 51):
        a.add('lvl_nr_%d.sld' % stage, level_file(stage))
    os.makedirs(OUT, exist_ok=True)
    a.write(OUT)
    for name, notes in SOUNDS.items():
        with open(os.path.join(OUT, name + '.mid'), 'wb') as f:
            f.write(midi(notes))


if __name__ == '__main__':
    build()
