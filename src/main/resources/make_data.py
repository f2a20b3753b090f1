#!/usr/bin/env python3
# 生成游戏数据与占位美术（只用 Python 3 标准库）。在本目录下运行：python3 make_data.py
# 经 Draw 的资源读取器（SwappedInputStream）读的文件，每个字节取反后存放；直接打开的文件保持原样。
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


class W:
    """DataOutputStream 的写法（大端）。"""
    def __init__(self):
        self.b = bytearray()
    def u8(self, v): self.b += struct.pack('>B', v & 0xff); return self
    def s8(self, v): self.b += struct.pack('>b', v); return self
    def s16(self, v): self.b += struct.pack('>h', v); return self
    def s32(self, v): self.b += struct.pack('>i', v); return self
    def bool(self, v): return self.u8(1 if v else 0)
    def utf(self, s):
        d = s.encode('utf-8')
        self.b += struct.pack('>H', len(d)) + d
        return self
    def raw(self, d): self.b += d; return self


def inv(data):
    """SwappedInputStream 读的文件：每个字节取反。"""
    return bytes((~x) & 0xff for x in data)


def out(path, data, swapped=False):
    p = os.path.join(HERE, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(inv(data) if swapped else bytes(data))


def png(w, h, rgb=(0, 0, 0), alpha=0):
    """空白占位图（RGBA）。"""
    row = b'\0' + bytes(rgb + (alpha,)) * w
    raw = row * h
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def _chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)


def fr(pieces=(), points=(), rects=(), event=0, value=0):
    """sp2() 的一帧：pieces [(图片号,dx,dy)]，points [(x,y)]，rects [(x,y,w,h)]，event/value 各一字节。"""
    return (pieces, points, rects, event, value)


def sp2(base, images, frames, actions):
    """写 Animation 读的一套动画：<base>.sp2 与图片包 <base>.plt + <base>_data（PackedImageLoader）。
    base 如 '/system/0/0'（Java 里 new Animation(base + ".sp2", base, true)）。
    images: [(w, h, rgb 或 None)]，每张是一块纯色占位矩形（None = 全透明），共用一个调色板。
    frames: [fr(...)]；参考点/矩形按序号排列，界面用 pointX/rectX(帧, 序号) 取。
    actions: [[(帧号, 持续帧数), ...], ...]，播放的动作号 = paletteIndex + action，循环播放。
    布局见 Animation.java 顶部的注释。"""
    colours = [None] + sorted({c for _, _, c in images if c is not None})
    pal = b''.join(bytes(c or (0, 0, 0)) for c in colours)
    out(base + '.plt', _chunk(b'PLTE', pal) + _chunk(b'tRNS', b'\0'))
    recs = []
    for w, h, c in images:
        raw = (b'\0' + bytes([colours.index(c)]) * w) * h
        recs.append(_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
                    + _chunk(b'IDAT', zlib.compress(raw)))
    d, pos = W().s32(len(recs)), 4 + 4 * len(recs)
    for r in recs:
        d.s32(pos); pos += len(r)
    for r in recs:
        d.raw(r)
    out(base + '_data', d.b)
    s = W().u8(len(frames))
    for pieces, points, rects, event, value in frames:
        s.u8(len(pieces))
        for i, x, y in pieces:
            s.u8(i).s16(x).s16(y)
        s.u8(len(points))
        for x, y in points:
            s.s16(x).s16(y)
        s.u8(len(rects))
        for r in rects:
            for v in r:
                s.s16(v)
        s.s8(event).s8(value)
    s.u8(len(actions))
    for a in actions:
        s.u8(len(a))
        for f, t in a:
            s.u8(f).u8(t)
    out(base + '.sp2', s.b)


# ---- 核心：/set.prm 等（Draw / ResourceLoader） ----
def core():
    # /set.prm：ResourceLoader.run 的顺序，经 Draw.openResource 读（取反）
    w = W()
    for v in (20, 15, 25, 5, 10, 3):            # 每级成长：职业 1..3 的 HP，再 1..3 的 MP（Draw.levelGrowth）
        w.u8(v)
    w.u8(0).u8(0).u8(30)                         # lang、（略）、等级上限 Draw.levelCap
    for n in ('萧云', '林雪', '', '', ''):        # names
        w.utf(n)
    w.utf('')
    w.s32(0).s32(0).s32(0)                       # seeds
    w.s32(0).s32(0).s32(0)                       # gold、score、lives
    w.utf('').utf('').utf('')
    w.u8(0).u8(0).u8(0)                          # rows、cols、（略）
    for v in (0, 0, 0, 0, 0):                    # startX、startY、endX、endY、limit
        w.s16(v)
    w.u8(0).u8(0).u8(0).u8(0).u8(0).u8(0)        # flags、baseOffset、（略）、mapOffset、tileBase、tileStep
    for c in (0x102040, 0xc0a060, 0x405070):     # 面板颜色 Draw.palette：底、边框、内框
        w.s32(c)
    w.s32(0)                                     # seed
    for v in (0, 0, 0, 0):                       # flagBytes
        w.u8(v)
    w.s32(0xffff00).s32(0xffffff).s32(0xff8000)  # 标题、正文、高亮颜色
    w.u8(0)
    # 升级奖励：等级、类型（0 学会技能，1 得到物品）、号、角色号
    rewards = [(2, 0, 12, 1), (3, 1, 2, 2)]
    w.u8(len(rewards))
    for lv, t, i, actor in rewards:
        w.u8(lv).s8(t).u8(i).u8(actor)
    songs = ['title.mid', 'battle.mid', 'chapter.mid']   # 曲号 0 标题/地图，1 战斗，2 章节过渡（/music/ 下）
    w.u8(len(songs))
    for n in songs:
        w.utf(n)
        # 占位音乐：只有一条空音轨的 MIDI
        out('/music/' + n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
    w.u8(0).bool(False)                          # tileCount、fastFlag
    for v in (8, 10, 8, 8):                      # 对话框边距：左、上、右、下（Draw.margins）
        w.s16(v)
    w.s16(0).s16(0)
    w.u8(1).u8(0).u8(0).u8(1).s32(0).u8(0)       # 音乐开、（略×2）、振动开、（略）、调试关
    for v in (0, 0, 0, 0):                       # slotDelays
        w.s16(v)
    w.s16(-1).s16(-1)                            # 头像位置 Draw.iconAlign：左侧、框上方
    for c in (0xffffff, 0xff4040, 0x40ff40, 0x40a0ff, 0xffff00, 0xff40ff, 0x40ffff, 0xff8000, 0x808080, 0x000000):
        w.s32(c)                                 # 文字颜色 \0..\9
    w.utf('第一章').utf('').utf('')              # labels[0..2]：章节字
    w.s16(0).u8(0)                               # （略）、lastStage
    w.u8(0).s8(0).s8(0)                          # PlayerOffsets
    w.s8(0).s8(0)                                # padding
    w.s16(0).s16(0).s16(0)
    out('/set.prm', w.b, True)
    # 秘籍页第 0 行（trigger 200）：短信点播 1 号；付费（result 1）才给钱。计费替身不收，玩家只见“短信未发送”
    SCRIPTS[200] = "sendmsg 1 1 0\nif result=1\nmoney 1000\ninfo 获得一千两 30 1\nend\nif result=0\ninfo 短信未发送 30 1\nend"


# ---- 动画与美术：.sp2、.plt/_data、占位图 ----
def art():
    # 地图上画在精灵头顶的效果 /system/5/5（MapView）
    sp2('/system/5/5', [(16, 16, (255, 255, 200))], [fr([(0, 4, 8)])], [[(0, 1)]])
    # 过场动画 movie 0（GameScene 播放动作 0 一遍）：底色上一块色板移动三次，每步 30 帧
    sp2('/movie/0/0', [(240, 320, (10, 10, 30)), (160, 90, (150, 60, 40))],
        [fr([(0, 0, 0), (1, 40 + 20 * i - 20, 60 + 60 * i)]) for i in range(3)], [[(i, 30) for i in range(3)]])
    # 雪花 /snow.png：三帧 8×8 横排（AnimationLayer.particleImage），大小 2、3、4 像素
    rows = b''
    for y in range(8):
        rows += b'\0' + b''.join(b'\xff\xff\xff\xff' if 2 <= x % 8 < 4 + x // 8 and 2 <= y < 4 + x // 8
                                 else b'\0\0\0\0' for x in range(24))
    out('/snow.png', b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 8, 8, 6, 0, 0, 0))
        + _chunk(b'IDAT', zlib.compress(rows)) + _chunk(b'IEND', b''))
    # showimg 的图片 /s1.png（loadimg 1 载入），mask 的四角 system_28
    out('/s1.png', png(120, 80, (200, 180, 140), 255))
    out('/system/28.png', png(24, 24, (0, 0, 0), 255))


# ---- 剧情：/event.bin、title ----
# 剧本：号 → 一行一条命令，参数以空格分隔（参数里不能有空格）；文本中的 \\n 换行、\\1 换色。
# 要加剧本就在这里加一项。
SCRIPTS = {
    # 新游戏：黑底，入队，载入场景（对话的名字取场景中的精灵；openload 0 关掉载入画面），分页的对话，选择与分支，变量，过渡，过场，地图
    0: r"""stage 5 0
aplayer 1
aplayer 2
scene 1 3 4 2
openload 0
sethead 0 1
say 0 这是一个很长的梦。梦里有一座城，城门紧闭，城头的旗帜在风中猎猎作响。我站在城下，\1却怎么也想不起自己是谁\0。醒来时，窗外已是黄昏，远处传来一阵阵钟声，似乎有人在召唤我。我推开门，沿着小路一直走，路边的野草沾满了露水，打湿了我的衣角。山下的村子里炊烟袅袅，几个孩子在田埂上追逐嬉戏，一条老狗懒洋洋地趴在树下。
choose 0 要去哪里？ 进城|回家
if result=0
var mem[1]=10
end
if result=1
var mem[1]=20
end
if mem[1]=10
say -1 你决定进城看看。
end
if mem[1]=20
say -1 你决定先回家。
end
unhead 0
effect 6
movie 0
stage 4 0
cansave 1
item 1 3
item 2 2
item 3 1
item 4 1
equip 20 1
money 200
state 40 10
sforging 0 0 1 1
sforging 0 1 1 0
sforging 1 0 1 0""",
    # 商店（场景 2 的少女）：买（shop 0 物品号…）或卖（shop 1）
    7: r"""choose 3 要买点什么？ 买东西|卖东西|不用了
if result=0
shop 0 1 2 3 20
end
if result=1
shop 1
end""",
    # 读档之后（菜单与标题的“继续”）
    100: r"""info 读档完成 30 1""",
}


def script_lines(text):
    return [line.split(' ') for line in text.split('\n') if line.strip()]


def story():
    # /event.bin：u16 剧本数，每个 u16 号 + 脚本块（u16 条数，每条 u8 参数个数 + UTF×个数），经 Draw.openResource 读（取反）
    # 连同其他部分的剧本（地图的 MAP_EVENTS：号 → 命令列表）
    scripts = dict((k, script_lines(v)) for k, v in SCRIPTS.items())
    scripts.update(MAP_EVENTS)
    w = W().s16(len(scripts))
    for sid in sorted(scripts):
        cmds = scripts[sid]
        w.s16(sid).s16(len(cmds))
        for c in cmds:
            w.u8(len(c))
            for a in c:
                w.utf(a)
    out('/event.bin', w.b, True)
    # init 载入的系统图：9 选择光标，11 数字 7×11，25 对话框底图（高度即 Draw.panelHeight），26 横幅
    out('/system/9.png', png(8, 8, (255, 255, 0), 255))
    glyphs('/system/11.png', '0123456789', 7, 11, (255, 255, 255))
    out('/system/25.png', png(240, 80, (16, 32, 64), 220))
    out('/system/26.png', png(240, 20, (16, 32, 64), 255))
    out('/system/12.png', png(12, 12, (255, 200, 0), 255))
    # 对话头像（sethead 0 1）与标题图
    out('/system/4_1.png', png(48, 48, (200, 160, 120), 255))
    out('/tok.png', png(160, 60, (120, 40, 40), 255))


# ---- 地图：场景、/mapdata、图块 ----
# 地图脚本（event.bin 的 1..20 号，由 story() 一并写入）：老人问话、野狼开战、两扇门（换场景后 openload 0 关掉载入画面，
# effect 1 打开 scene 前自动加的 effect 0）、快捷键、卫兵开战（两个敌人）；战败或逃跑（result 0）后 state -1 -1 救回全队
# （卫兵一战开着短信：战斗中可短信求胜，战败时问是否短信复活，计费替身不收，则回到标题）
MAP_EVENTS = {
    1: [['say', '1', '年轻人，这附近有狼出没。'], ['choose', '1', '要在我这里歇歇脚吗？', '歇一会|不用了'],
        ['if', 'result=0'], ['state', '-1', '-1'], ['info', '你休息好了。', '30', '1'], ['end'],
        ['if', 'result=1'], ['say', '1', '那就路上小心。'], ['end']],
    2: [['say', '2', '嗷呜——！'], ['fight', '1', '0', '-9', '1', '202'], ['if', 'result=1'], ['dsprite', '2'], ['end'],
        ['if', 'result=0'], ['state', '-1', '-1'], ['end']],
    3: [['scene', '2', '5', '1', '2'], ['openload', '0'], ['effect', '1']],
    4: [['scene', '1', '6', '14', '0'], ['openload', '0'], ['effect', '1']],
    5: [['say', '-1', '快捷键：一切安好。']],
    6: [['say', '4', '站岗中，闲人莫近。'], ['fight', '1', '1', '-9', '2', '201', '202'], ['if', 'result=0'], ['state', '-1', '-1'], ['end']],
}


def script(w, cmds):
    """Draw.readArray 的脚本块：u16 条数，每条 u8 个数 + UTF×个数（0 条 = null）。"""
    w.s16(len(cmds))
    for c in cmds:
        w.u8(len(c))
        for a in c: w.utf(a)
    return w


def cmds(text):
    """'命令,参数/命令,参数' → 脚本块的条目（与 Draw.splitArray(s, '/', ',') 一样）。"""
    return [c.split(',') for c in text.split('/')] if text else []


def maps():
    # 图块 /mappic/1.png：24×24 一格，0 空 1 草 2 墙 3 门 4/5 水（动画两帧） 6 树冠（上层） 7 地板
    cols = [(0, 0, 0), (60, 150, 60), (110, 110, 120), (150, 90, 40), (40, 80, 200), (70, 120, 230), (20, 90, 30), (190, 170, 120)]
    rows = b''
    for y in range(24):
        row = b'\0'
        for c in cols:
            edge = y == 23
            row += b''.join(bytes(c if (not edge and x < 23) or c == (0, 0, 0) else tuple(v // 2 for v in c)) + (b'\0' if c == (0, 0, 0) else b'\xff') for x in range(24))
        rows += row
    out('/mappic/1.png', b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', 24 * len(cols), 24, 8, 6, 0, 0, 0))
        + _chunk(b'IDAT', zlib.compress(rows)) + _chunk(b'IEND', b''))

    def mapdata(mid, w, h, base, coll, over=None, cycles=()):
        d = W().s32(w).s32(h).s8(3 if over else 2)
        for layer in ([base, over, coll] if over else [base, coll]):
            for v in layer: d.s8(v)
        d.s8(len(cycles))
        for c in cycles:
            d.s8(len(c) - 1)
            for v in c: d.s8(v)
        out('/mapdata/%d.map' % mid, d.b)

    # 地图 1：12×16（比屏幕大，镜头跟随）；四周是墙，下边 (6,15) 是门，(3,3) 一张桌子
    w, h = 12, 16
    base, coll = [1] * (w * h), [0] * (w * h)
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1) or (x, y) == (3, 3):
                base[y * w + x], coll[y * w + x] = 2, 1
    base[15 * w + 6], coll[15 * w + 6] = 3, 0
    mapdata(1, w, h, base, coll)
    # 地图 2：10×10（比屏幕小，居中）；上边 (5,0) 是门，(2,7)(3,7) 是动画水面，(7,7) 有树冠盖住主角
    w, h = 10, 10
    base, coll, over = [7] * (w * h), [0] * (w * h), [0] * (w * h)
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                base[y * w + x], coll[y * w + x] = 2, 1
    base[5], coll[5] = 3, 0
    for x in (2, 3):
        base[7 * w + x], coll[7 * w + x] = -1, 1
    over[7 * w + 7] = 6
    mapdata(2, w, h, base, coll, over, [[8, 4, 5]])

    def scene(sid, mid, save, triggers, start, sprites):
        d = W().s16(1).s16(mid).u8(0).bool(save).utf(triggers)
        script(d, cmds(start)).s32(len(sprites))
        for (i, name, x, y, dr, sheet, handler, path, mode, ev) in sprites:
            d.s8(i).utf(name).s16(x).s16(y).s8(dr).s8(0).s8(0).s8(0).utf(sheet).utf(sheet).utf(handler)
            script(d, cmds(path)).s8(mode)
            script(d, cmds(ev))
        out('/scene/%d.bin' % sid, d.b)

    # 场景 1：说话的老人（still2）、游荡的野狼（fight，离家 2 格内）、门通往场景 2；进场时设快捷键 3 → 脚本 5
    scene(1, 1, True, '6,15:trigger,3', 'setkey,3,5', [
        (1, '老人', 5, 4, 2, 'npc', 'still2', '', 0, 'trigger,1'),
        (2, '野狼', 8, 10, 2, 'wolf', 'fight', '', 2, 'trigger,2')])
    # 场景 2：按移动表走一圈的少女（serial）、来回巡逻的卫兵（auto）、门回到场景 1
    scene(2, 2, True, '5,0:trigger,4', '', [
        (3, '少女', 3, 3, 2, 'girl', 'serial', '1,3/2,2/3,3/0,2', 0, 'trigger,7'),
        (4, '卫兵', 7, 2, 2, 'guard', 'auto', '2,4/4,2/0,4/4,2', 0, 'trigger,6')])

    # 地图底部的工具栏（触屏：左 菜单，中 快捷键 3，右 短信）
    out('/toolbar.png', png(240, 20, (0, 0, 0), 128))

    # 人物动画（占位色块）：动作 0..3 站立（上右下左），4..7 行走（Draw.baseAction = 4）；
    # 每帧：身体 20×28 画在格子上方 8 像素处，一个 6×6 的小块标出朝向
    mark = [(9, -6), (18, 6), (9, 16), (0, 6)]
    for sheet, colour in (('0', (40, 80, 220)), ('npc', (150, 100, 50)), ('wolf', (120, 120, 120)),
                          ('girl', (230, 120, 170)), ('guard', (40, 140, 60))):
        frames = []
        for d in range(4):
            for bob in (0, 2):
                frames.append(fr([(0, 2, -8 + bob), (1, mark[d][0] + 2, mark[d][1] - 8 + bob)]))
        actions = [[(d * 2, 8)] for d in range(4)] + [[(d * 2, 4), (d * 2 + 1, 4)] for d in range(4)]
        sp2('/sprite/%s/%s' % (sheet, sheet), [(20, 28, colour), (6, 6, (255, 255, 255))], frames, actions)


# ---- 战斗：/property.bin ----
FONT = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
        '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
        '8': '111101111101111', '9': '111101111001111', '/': '001001010100100', '+': '000010111010000'}


def glyphs(path, chars, gw, gh, rgb):
    """一行数字格（3×5 点阵放大两倍），每格 gw×gh，空格为透明格。"""
    px = b'\0\0\0\0'
    rows = []
    for y in range(gh):
        row = b'\0'
        for c in chars:
            bits = FONT.get(c, '0' * 15)
            for x in range(gw):
                on = x // 2 < 3 and y // 2 < 5 and bits[y // 2 * 3 + x // 2] == '1'
                row += bytes(rgb + (255,)) if on else px
        rows.append(row)
    out(path, b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', gw * len(chars), gh, 8, 6, 0, 0, 0))
        + _chunk(b'IDAT', zlib.compress(b''.join(rows))) + _chunk(b'IEND', b''))


def battle():
    # 升级经验（ExpTable.expRequired[等级]）与伤害公式（\0..\7 攻方属性 6..9 的层 0、3，\8..\15 守方，\18 技能威力）
    w = W().u8(100)
    for lv in range(100):
        w.s32(40 if lv == 0 else 20 * lv * lv + 20 * lv)
    w.utf('\\0+\\1-(\\10+\\11)/2').utf('\\18+\\0+\\1-(\\10+\\11)/2')
    # 战斗者：号、名、形象键、职业、成长类、职业名、等级、经验(敌:给经验)、血上限、血、蓝上限、蓝、攻、防、身法、灵力、金钱(敌)、技能(敌:行动表，0 普攻)、装备、掉落(物品,百分比)
    actors = [
        (1, '萧云', 'a', 0, 1, '剑客', 1, 0, 100, 100, 20, 20, 15, 6, 5, 5, 0, [10, 0, 0, 0], [-1] * 5, []),
        (2, '林雪', 'b', 1, 2, '刀客', 1, 0, 80, 80, 30, 30, 10, 5, 6, 6, 0, [0, 0, 0, 0], [-1] * 5, []),
        (201, '山贼', 'e1', 0, 0, '', 1, 30, 50, 50, 1, 0, 12, 4, 3, 3, 25, [0, 0, 10], [], [1, 100]),
        (202, '野狼', 'e2', 0, 0, '', 1, 20, 30, 30, 1, 0, 10, 2, 3, 3, 15, [0], [], [3, 50]),
    ]
    w.u8(len(actors))
    for a in actors:
        r = W().utf(a[1]).utf(a[2]).s8(a[3]).s8(a[4]).utf(a[5])
        st = {0: a[6], 1: a[7], 3: a[9], 5: a[11], 6: a[12], 7: a[13], 8: a[14], 9: a[15], 11: a[16]}
        for i in range(12):
            for j in range(4):
                r.s16(st.get(i, 0) if j == 0 else {2: a[8], 4: a[10]}.get(i, 0) if j == 3 else 0)
        for lst in a[17:]:
            r.u8(len(lst))
            for v in lst: r.s16(v)
        w.s16(a[0]).s16(len(r.b)).raw(r.b)
    out('/property.bin', w.b, True)

    # 界面：/system/0/0（画在 120,160）的 6 个动作：0 主角状态，1 命令，2 技能，3 物品，4 商店，5 全队
    # 点：0 头像 1/2 血蓝条 3/4 血蓝数字 5 提示（屏幕顶端）；动作 1 的 6..11 为六个命令，2..4 的 6/7 为列表箭头、8 为金钱；
    # 框：0 列表（每行 20），1 说明（高 60 时短说明不滚动）
    top = [(-114, 44), (-72, 50), (-72, 78), (-72, 60), (-72, 88), (0, -148)]
    cmds = [(60, 102), (30, 102), (60, 124), (60, 80), (90, 102), (60, 58)]
    lists = [(16, 48, 100, 40), (-114, 98, 228, 60)]
    arrows = [(66, 44), (66, 94)]
    party = [(-114, 44 + 32 * i) for i in range(3)] + [(-72, 48 + 32 * i) for i in range(3)] \
        + [(-72, 62 + 32 * i) for i in range(3)] + [(0, 46 + 32 * i) for i in range(3)] \
        + [(0, 60 + 32 * i) for i in range(3)] + [(0, -148)]
    box = [(0, -120, 40)]
    sp2('/system/0/0', [(240, 120, (24, 24, 56)), (16, 12, (200, 160, 80))], [
        fr(box, top), fr(box + [(1, x - 8, y - 13) for x, y in cmds], top + cmds),
        fr(box, top + arrows, lists), fr(box, top + arrows, lists), fr(box, top + arrows + [(116, -156)], lists),
        fr(box, party)], [[(i, 1)] for i in range(6)])
    sp2('/system/1/1', [(12, 3, (255, 255, 0))], [fr([(0, -6, 2)])], [[(0, 1)]])
    sp2('/system/2/2', [(6, 8, (255, 255, 255))], [fr([(0, -24, 6)])], [[(0, 1)]])
    for k, c in (('a', (80, 120, 220)), ('b', (80, 200, 120))):
        sp2('/system/3_%s/3_%s' % (k, k), [(40, 30, c)], [fr([(0, 0, 0)])], [[(0, 1)]] * 3)
    # 战斗形象：动作 0 站立 1 攻击（第 2 帧命中）2 施法 3 受伤 4 倒下
    for k, c in (('a', (80, 120, 220)), ('b', (80, 200, 120)), ('e1', (200, 80, 60)), ('e2', (150, 110, 60))):
        sp2('/fight/%s/%s' % (k, k), [(24, 32, c), (24, 32, (255, 255, 255)), (32, 12, c)],
            [fr([(0, -12, -32)]), fr([(1, -12, -32)]), fr([(0, -12, -32)], event=1), fr([(2, -16, -12)])],
            [[(0, 4)], [(1, 3), (2, 3), (1, 2)], [(1, 4)], [(1, 2), (0, 2)], [(3, 4)]])
    # 技能与物品效果（第 2 帧生效）
    sp2('/effect/0/0', [(24, 24, (255, 240, 160))], [fr([(0, -12, -28)]), fr([(0, -12, -28)], event=1), fr()],
        [[(0, 3), (1, 3), (2, 3)]])
    # 血蓝条、数字、箭头、图标、背景
    out('/system/99.png', png(64, 8, (60, 60, 60), 255))
    out('/system/100.png', png(64, 8, (220, 40, 40), 255))
    out('/system/101.png', png(64, 8, (40, 80, 220), 255))
    glyphs('/system/102.png', '0123456789/', 7, 10, (255, 255, 255))
    out('/system/103.png', png(8, 6, (255, 255, 255), 255))
    out('/system/104.png', png(8, 6, (255, 255, 255), 255))
    glyphs('/system/105.png', '0123456789', 7, 10, (255, 220, 80))
    glyphs('/system/6.png', '0123456789  ', 8, 12, (255, 80, 80))
    glyphs('/system/7.png', '0123456789  ', 8, 12, (100, 160, 255))
    out('/system/10.png', png(240, 16, (200, 200, 120), 255))
    out('/mappic/9.png', png(240, 320, (60, 110, 60), 255))


# ---- 菜单：/item.bin、/forging.bin、商店 ----
def menu():
    # 物品：号、类型、名、说明、价格、iconIds（装备为 属性,加成 对）、frameIds
    # frameIds：[0] 图标 [1] 效果 [2] 回血/耗蓝 [3] 回蓝/威力；可升级的末五项：需要等级、级别、上限、下一级号、金钱
    items = [
        (1, 0, '小还丹', '恢复50点生命', 20, [], [0, 0, 50, 0]),
        (2, 0, '清心露', '恢复30点内力', 30, [], [1, 0, 0, 30]),
        (3, 40, '玄铁矿', '炼化用的材料', 100, [], [2]),
        (4, 30, '令牌', '出入城门的凭证', 0, [], [3]),
        (10, 24, '剑气', '以剑气伤敌（1级）', 0, [], [4, 0, 5, 30, 1, 1, 2, 11, 300]),
        (11, 24, '剑气', '以剑气伤敌（2级）', 0, [], [4, 0, 8, 50, 1, 2, 2, 11, 0]),
        (12, 24, '破军', '玄铁剑所传剑法', 0, [], [4, 0, 6, 40, 1, 1, 1, 12, 0]),
        (20, 11, '布衣', '防御+5（1级）', 50, [7, 5], [5, 0, 0, 0, 1, 1, 2, 21, 50]),
        (21, 11, '布衣', '防御+10（2级）', 80, [7, 10], [5, 0, 0, 0, 1, 2, 2, 21, 0]),
    ]
    w = W().u8(0).u8(len(items))
    for i, t, name, text, price, icons, frames in items:
        w.s16(i).s8(t).utf(name).utf(text).s32(price)
        w.u8(len(icons))
        for v in icons: w.s16(v)
        w.u8(len(frames))
        for v in frames: w.s16(v)
    out('/item.bin', w.b, True)
    # 神兵谱：号、名、说明、职业、需要等级、攻击、技能、加成类型、sbp、sfp、材料刀、材料物品1、材料物品2、炼化费、价值、分类
    swords = [
        (0, '青锋剑', '随身佩剑', 0, 1, 10, 10, -1, 0, 0, -1, -1, -1, 0, 0, 0),
        (1, '玄铁剑', '以青锋剑与玄铁矿炼成', 0, 1, 20, 12, -1, 1, 1, 0, 3, -1, 100, 500, 0),
        (2, '金刀', '金钱+20%', 1, 1, 15, -1, 6, 0, 0, -1, 3, -1, 50, 200, 1),
    ]
    w = W().u8(len(swords))
    for r in swords:
        w.s8(r[0]).utf(r[1]).utf(r[2]).s8(r[3]).s8(r[4])
        for v in r[5:]: w.s16(v)
    out('/forging.bin', w.b, True)
    # 菜单布局 /system/4/4（画在 120,160）：动作 n 即 mainAnim 状态 n，各一帧；点与框按 MainMenuScreen 读的序号
    stat = [(-112, -152), (-20, -152), (-20, -136), (-20, -112), (-20, -127), (-20, -103),
            (-20, -88), (-20, -79), (-100, -60), (-50, -60), (0, -60), (50, -60), (-118, -130), (-38, -130)]
    rows = [(0, 5 + 28 * i) for i in range(4)]
    tabs3 = [(-90, -35), (-20, -35), (50, -35)]
    lists = [(-90, -20, 180, 80), (-110, 65, 220, 55)]
    book = [(-90 + 44 * i, -146) for i in range(5)] + [(-110, -10), (-60, -10), (-110, 40)]
    acts = [(70, -10 + 22 * i) for i in range(5)]
    z = [(0, 0)]
    pts = [stat + rows + [(0, -10), (0, 120), (112, 140)],
           book + [(-80, -120 + 20 * i) for i in range(5)] + acts + [(112, 140)],
           book + [(-60, 125), (40, 125), (112, 140)],
           stat + tabs3 + [(-70, 125), (30, 125), (112, 140), (-118, -5), (110, -5)],
           stat + tabs3 + [(-90, 125), (-30, 125), (30, 125)] + z * 2 + [(112, 140)],
           stat + [(0, -30)]]
    rects = [[], [], [(-110, 70, 220, 50)], lists, lists, [(-100, -15, 200, 135)]]
    bg = [(0, -120, -160)]
    box = [(1, x - 2, y - 9) for x, y in acts + book[:5]]
    sp2('/system/4/4', [(240, 320, (20, 24, 48)), (40, 18, (70, 70, 110))],
        [fr(bg + (box if i == 1 else []), pts[i], rects[i]) for i in range(6)], [[(i, 1)] for i in range(6)])
    # 箭头（上、下、左、右四格）、经验条与框、未用图
    out('/system/13.png', png(40, 10, (230, 200, 120), 255))
    out('/system/107.png', png(64, 6, (60, 60, 60), 255))
    out('/system/108.png', png(64, 6, (230, 200, 60), 255))
    out('/system/106.png', png(1, 1))


# ---- 帮助与短信：/help.bin ----
HELP = """【按键】
方向键：行走，菜单里移动光标，帮助里上下翻页。
确定键：与人交谈，对话翻页，选定。
左软键：地图上打开菜单；菜单里选定。
右软键：地图上打开秘籍页；菜单里返回；关闭本帮助。
【游戏】
在地图上站到老人身旁按确定键就能与之交谈；走动的少女和守卫要朝他们走去才会搭话。走进门口就到另一个场景。野外的野狼会四处游荡，碰上它就要战斗。
【战斗】
先选人物，再选攻击、技能、物品或逃跑。敌人会轮流反击。胜利后得到经验、金钱和掉落的物品，经验够了就升级。
【菜单】
菜单上方是队员的等级、生命、内力和属性，左右键换人。
秘籍：短信点播的项目。
神兵谱：查看兵器，用材料锻造新的兵器。
升级：强化身上的装备。
道具：使用药品，查看背包里的东西。
系统：存储进度、读取进度、设置音量、帮助、回到标题。
【存档】
在菜单的系统页存储和读取进度；在第一个场景的地图上按 9 键也可记下或读回行程。从标题画面的“继续游戏”可接着菜单里存的进度玩。
【商店】
朝商店的少女走去可以买卖物品，钱不够时不能购买。
【短信】
秘籍页中的项目需要发送短信点播。点播前请看清资费说明，按“返回”不扣费。"""


# 地图上的快捷键（setkey 3 5：9 键，5 号剧本）接着问：用剧本的 save/load（4 号档）记下、读回行程
MAP_EVENTS[5] += script_lines("""choose -1 要记下行程吗？ 记下行程|读回行程|不用了
var mem[9]=result
if mem[9]=0
save
info 行程已记下。 30 1
end
if mem[9]=1
load
if result=0
info 没有记下的行程。 30 1
end
end""")


def misc():
    # 帮助：两个 UTF 串，标题和菜单打开的（compact）显示第一个；直接以 getResourceAsStream 读，不取反
    out('/help.bin', W().utf(HELP).utf(HELP).b)


if __name__ == '__main__':
    core(); art(); story(); maps(); battle(); menu(); misc()
