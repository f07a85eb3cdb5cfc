#!/usr/bin/env python3
"""Makes src/main/assets/walmart.db, the product database ProductDatabase reads: paint colors
spread over hues, saturations and values plus grays (all size '1 gal1'), and a few accessories.
Usage: python3 tools/make_walmart_db.py [output file]"""
import colorsys, os, sqlite3, sys

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(__file__), "..", "src", "main", "assets", "walmart.db")
WORDS = [(15, "Red"), (45, "Orange"), (70, "Yellow"), (160, "Green"), (200, "Teal"),
         (255, "Blue"), (290, "Violet"), (335, "Rose"), (360, "Red")]

hsv = [(h / 36, s, v) for h in range(36) for s in (.1, .25, .4, .55, .7, .85)
       for v in (.35, .5, .65, .8, .95)] + [(0, 0, .3 + i * .7 / 23) for i in range(24)]
colors = []
for h, s, v in hsv:
    rgb = tuple(round(c * 255) for c in colorsys.hsv_to_rgb(h, s, v))
    # keeps colors apart, so each has one nearest product
    if all(sum((a - b) ** 2 for a, b in zip(rgb, c)) >= 50 for _, c in colors):
        word = "Gray" if s == 0 else next(w for top, w in WORDS if h * 360 < top)
        colors.append((word, rgb))

if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.executescript("""
CREATE TABLE paintProducts (item_id INTEGER, name TEXT, model TEXT, thumb_url TEXT, price REAL,
    red INTEGER, green INTEGER, blue INTEGER, size TEXT, count INTEGER);
CREATE TABLE products (item_id INTEGER, name TEXT, model TEXT, thumb_url TEXT, price REAL,
    isPaint INTEGER);
CREATE TABLE paintRGB (model TEXT, red INTEGER, green INTEGER, blue INTEGER);""")
for i, (word, (r, g, b)) in enumerate(colors):
    item, name, model = 552100001 + i, "%s %d" % (word, 101 + i), "GLH%04d" % (101 + i)
    db.execute("INSERT INTO paintProducts VALUES (?,?,?,NULL,?,?,?,?,?,?)",
               (item, name, model, 24.98, r, g, b, "1 gal1", (i * 37) % 100))
    db.execute("INSERT INTO products VALUES (?,?,?,NULL,?,?)", (item, name, model, 24.98, 1))
    db.execute("INSERT INTO paintRGB VALUES (?,?,?,?)", (model, r, g, b))
for i, (name, price) in enumerate([("Paint Roller 9 in", 5.47), ("Paint Tray", 3.97),
                                   ("Angled Paint Brush 2 in", 4.97),
                                   ("Painter's Tape 1.88 in x 60 yd", 3.48),
                                   ("Canvas Drop Cloth 9 x 12 ft", 12.97)]):
    db.execute("INSERT INTO products VALUES (?,?,?,NULL,?,?)",
               (552000001 + i, name, "ACC%03d" % (i + 1), price, 0))
db.commit()
db.execute("VACUUM")
db.close()
print(out, len(colors), "paints")
