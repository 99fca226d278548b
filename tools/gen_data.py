#!/usr/bin/env python3
# Writes the game's data, placeholder art and silent music into src/main/resources.
# Run from the project root: python3 tools/gen_data.py
import hashlib, os, struct, zlib

OUT = 'src/main/resources'


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def sh(*v):
    return struct.pack('>%dh' % len(v), *v)


def it(*v):
    return struct.pack('>%di' % len(v), *v)


def shorts(v):
    return sh(len(v), *v)


def put(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


# ---- placeholder art: plain one-colour PNGs ----
def png(name, w, h, rgb):
    row = b'\0' + bytes(rgb) * w
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))
    if name:
        put(name, data)
    return data


# ---- silent music: a MIDI file with one empty track ----
def silent_midi(name):
    track = b'\x00\xff\x2f\x00'
    put(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- splash: the logo sealed as ImageSplashCanvas.decryptPayload reads it ----
SPLASH = ['/logo', 'SPLASHK2', 'SPLASHK1']


def java_literal(v):
    mask = [48, 105, 50, 80, 53]
    return ''.join('\\%03o' % ((((ord(c) ^ i) + 1) & 0xff) ^ mask[i % 5]) for i, c in enumerate(v))


def rc4(key, data):
    s = list(range(256)); j = 0
    for i in range(256):
        j = (j + s[i] + key[i % len(key)]) & 0xff; s[i], s[j] = s[j], s[i]
    i = j = 0; out = bytearray()
    for b in data:
        i = (i + 1) & 0xff; j = (j + s[i]) & 0xff; s[i], s[j] = s[j], s[i]
        out.append(b ^ s[(s[i] + s[j]) & 0xff])
    return bytes(out)


def seal(payload):
    key = SPLASH[2].encode()[:8] + SPLASH[1].encode()[:8]
    head = bytes([2, 11, 22, 33, 44, 55, 66, 77])
    body = struct.pack('>ii', len(payload), -1) + payload
    body += hashlib.sha1(head + body).digest()
    return head + rc4(hashlib.sha1(head[1:] + key).digest(), body)


# ---- script bytecode (all shorts) ----
def lit(v):
    return [0, v]


def var(n):
    return [2, n]


def act(aid, *ops):
    body = [aid] + [x for o in ops for x in (o if isinstance(o, list) else [o])]
    return [2 * len(body)] + body


def cmp(left, c, right):
    return [0] + left + [c] + right


TRUE = [1, 0]


def if_(cond, then, other=()):
    body = [4, 0] + cond + [0, len(then)] + sum(then, []) + [0, len(other)] + sum(list(other), [])
    return [2 * len(body)] + body


class StageData:
    def __init__(self, name, map_id, sprites):
        self.name, self.map_id, self.sprites = name, map_id, sprites
        self.strings, self.actors, self.scenes, self.triggers = [], [], [], []

    def s(self, text):
        self.strings.append(text)
        return len(self.strings) - 1

    # sprite set, animation, x, y, flags (0x1 hidden, 0x200 touch), hero slot, event trigger
    def actor(self, sid, x, y, flags=0, hero=-1, event=-1, anim=0):
        self.actors.append(sh(sid, anim, x, y, 0, flags) + struct.pack('>bb', hero, event))
        return len(self.actors) - 1

    def trigger(self, ids, actions, cond=TRUE):
        data = cond + [len(actions)] + sum(actions, [])
        self.triggers.append(struct.pack('>b', len(ids)) + bytes(ids) + sh(2 * len(data)) + sh(*data))

    def bytes(self):
        keys = 0
        for i in self.sprites:
            keys |= 1 << i
        b = utf(self.name) + sh(self.map_id) + b'\x01' + struct.pack('>q', keys) + b'\x00'
        b += sh(len(self.strings)) + b''.join(utf(x) for x in self.strings)
        b += sh(len(self.actors)) + b''.join(self.actors)
        b += sh(len(self.scenes)) + b''.join(self.scenes)
        return b + sh(len(self.triggers)) + b''.join(self.triggers)


def table(records):
    body = b''; offsets = []
    for r in records:
        body += r; offsets.append(len(body))
    return struct.pack('>H', len(records)) + it(*offsets) + body


# ---- sprites (/a): a 16x24 figure; frame 1 is raised one pixel for the walk ----
# heroes 0-2, villagers 3-4, a 48x48 portrait 5, enemies 6
COLOURS = [(200, 40, 40), (40, 80, 200), (40, 160, 60), (220, 190, 40), (150, 60, 160), (240, 220, 200),
           (90, 30, 60)]


def sprite(path, w, h, dx):
    b = utf(path) + b'\x00' + it(1, 0, 0, w, h)
    b += b'\x02' + b'\0\0\x01' + struct.pack('>4H', 0, 0, dx & 0xffff, -h & 0xffff)
    b += b'\0\0\x01' + struct.pack('>4H', 0, 0, dx & 0xffff, -h - 1 & 0xffff)
    b += b'\x08'
    for a in range(8):
        steps = [0] if a < 4 else [0, 0, 1, 1]
        b += b'\0' + bytes([len(steps)]) + b''.join(bytes([f, 0]) for f in steps) + sh(0, 0)
    return b


def sprites():
    b = b'\x00\x31'
    for i in range(49):
        body = b''
        if i < len(COLOURS):
            body = sprite('/chr%d.png' % i, 48, 48, 0) if i == 5 else sprite('/chr%d.png' % i, 16, 24, -8)
        b += sh(len(body)) + body
    return b


# ---- maps (/b) ----
def layer_image(kind, name, params):
    return struct.pack('>b', kind) + utf(name) + b'\x00' + sh(0, 0, 0, 0, *params)


def field_map(cols, rows, walls):
    cells = [[1 if x in (0, cols - 1) or y in (0, rows - 1) or (x, y) in walls else 0 for x in range(cols)]
             for y in range(rows)]
    b = b'\x00' + it(0x204020) + bytes([16, 16, cols, rows]) + sh(3)
    b += struct.pack('>b', 2) + utf('/ground.png') + b'\x00' + sh(*([0] * cols * rows))
    b += struct.pack('>b', 2) + utf('/wall.png') + b'\x00' + sh(*[0 if c else -1 for r in cells for c in r])
    b += struct.pack('>b', 3) + utf('') + b'\x00' + bytes(c for r in cells for c in r)
    return b


def maps():
    title = b'\x00' + it(0) + bytes([16, 16, 15, 20]) + sh(1) + layer_image(0, '/title.png', [0] * 6)
    gate = {(x, 12) for x in range(1, 15) if x not in (7, 8)}
    return table([title, field_map(15, 24, gate), field_map(15, 20, {(5, 9), (6, 9), (9, 9)})])


# ---- stages (/s) ----
def stages():
    title = StageData('标题', 0, [])
    ask, options = title.s('请选择'), title.s('开始游戏|读取记录|退出游戏')
    title.trigger([0], [act(42, lit(0))])
    title.trigger([3], [act(24, 2, 0, lit(-1), lit(ask), lit(options)),
                        if_(cmp(var(0), 0, lit(0)), [act(27)]),
                        if_(cmp(var(0), 0, lit(1)), [act(28)]),
                        if_(cmp(var(0), 0, lit(2)), [act(32)])])

    village = StageData('村庄', 1, [0, 1, 2, 3, 4, 5])
    for h in range(3):
        village.actor(h, 120, 300, hero=h)
    # walls and corners guide the player to each villager: below the gate 村长, 老者, 婆婆, 林月如, 老板;
    # above it 说书人, 算命, 戏班, 乐师 and two crates
    village.actor(3, 24, 264, event=10)
    face = village.actor(5, 0, 0, flags=1)
    village.actor(48, 120, 24, flags=0x200, event=11)
    village.actor(3, 24, 344, event=14)
    village.actor(4, 216, 264, event=13)
    yueru = village.actor(2, 216, 344, event=15)
    village.actor(4, 120, 344, event=16)
    village.actor(3, 24, 72, event=18)
    village.actor(4, 24, 168, event=21)
    troupe = village.actor(3, 216, 72, event=19)
    village.actor(4, 216, 168, event=23)
    village.actor(1, 168, 40, flags=0x100)
    village.actor(1, 184, 40, flags=0x100)
    t = village.s
    # var 1 choice, 2 yes/no, 3 item check, 4 money, 5 林月如 in the party, 6 skill learnt

    def choose(question, options, cases, who=-1):
        return [act(24, 2, 1, lit(who), lit(t(question)), lit(t('|'.join(options))))] + [
            if_(cmp(var(1), 0, lit(i)), c) for i, c in enumerate(cases)]

    def say(text, who=-1):
        return act(13, lit(who), lit(t(text)))

    def pop(text):
        return act(14, lit(15), lit(t(text)))

    village.trigger([0], [act(42, lit(1)), act(43, lit(t('去北边的树林看看吧。')))])
    village.trigger([10], [say('村长：年轻人，外面很危险。', face)] + choose(
        '村长：你要做什么？', ['问路', '告辞'], [[say('村长：往北穿过村口就是树林。', face)], [pop('村长：慢走。')]], face))
    village.trigger([11], [act(12, lit(2), lit(12), lit(-1), lit(1))])
    village.trigger([12], [act(7, lit(0), lit(2), lit(120), lit(56))])
    village.trigger([13], [pop('婆婆：孩子，过来。'), act(15, lit(0), lit(t('横排的字|一行一行地写'))),
                           act(15, lit(1), lit(t('竖排的字|从右往左写'))),
                           act(25, 2, 2, lit(t('婆婆：要一瓶金创药吗？'))),
                           if_(cmp(var(2), 0, lit(1)), [act(36, lit(1), lit(0), lit(1)), pop('得到金创药。')],
                               [pop('婆婆：那就算了。')]),
                           act(35, 2, 3, lit(1), lit(0), lit(2)),
                           if_(cmp(var(3), 0, lit(1)), [act(37, lit(1), lit(0)), pop('婆婆借走了一瓶金创药。')])])
    village.trigger([14], [act(38, lit(-1), lit(50)), act(39, 2, 6, lit(0), lit(0)),
                           if_(cmp(var(6), 0, lit(1)), [pop('领悟了剑气。')], [pop('剑气已经学会了。')]),
                           act(44), pop('全体体力恢复。'), act(43, lit(t('林月如在村子东南角。'))),
                           pop('老者：按7键可以看提示。')])
    village.trigger([15], [say('林月如：我跟你一起去。'), act(45, lit(2)), act(10, lit(yueru)), act(1, 2, 5, lit(1))])
    village.trigger([16], choose('老板：客官有何吩咐？', ['领钱', '付钱', '请林姑娘留下'], [
        [act(50, 2, 4, lit(100))],
        [act(50, 2, 4, lit(-300)), if_(cmp(var(4), 0, lit(1)), [pop('付了300银。')], [pop('银子不够。')])],
        [if_(cmp(var(5), 0, lit(1)), [say('老板：林姑娘，留下来帮忙吧。'), act(46, lit(2)), act(8, lit(yueru), lit(0)),
                                      act(1, 2, 5, lit(0))], [say('老板：林姑娘不在这里。')])]]))
    village.trigger([18], choose('说书人：听点什么？', ['说书', '版本', '看画', '幻灯', '横幅'], [
        [act(29, lit(t('话说当年，|蜀山剑派威震天下。|一日，|少年离家远行。|他不知道，|前路漫漫。|这便是|故事的开始。')))],
        [act(30, lit(t('仙侠传说|感谢游玩')))],
        [act(54, lit(t('/picture.png')), lit(t('远山如黛|近水含烟')))],
        [act(53, lit(t('/intro.bin')))],
        [act(55, lit(t('说书人的故事讲完了')))]]))
    village.trigger([19], choose('戏班：看哪一出？', ['过场', '特写', '闪屏', '转场', '震动', '天气'], [
        [act(11, lit(1), lit(0))],
        [act(16, lit(face))],
        [act(17, lit(face), lit(1))],
        [act(19, lit(0)), act(18, lit(0))],
        [act(20, lit(10))],
        [act(21, lit(1)), pop('下雨了。'), act(22, lit(1)), act(21, lit(2)), pop('满天星光。'), act(22, lit(2)),
         act(21, lit(0)), pop('天黑了。'), act(22, lit(0))]]))
    village.trigger([21], choose('算命：算点什么？', ['看结局', '访问网站', '离开游戏', '取消'], [
        [act(25, 2, 2, lit(t('算命：真要看你的结局吗？'))),
         if_(cmp(var(2), 0, lit(1)), [act(34, lit(t('大侠请重新来过')))])],
        [act(31, lit(t('http://localhost/')))], [act(32)], []]))
    village.trigger([23], choose('乐师：来点什么？', ['换曲', '音效', '搬木箱'], [
        [act(26, lit(1), lit(0))], [act(33)], [act(49), pop('木箱都搬走了。')]]))
    # the troupe walks left and back
    village.scenes.append(struct.pack('>b', 1) + sh(2 * 22) + sh(troupe, 0, 0, 0, 5, -1, 0, 0,
                                                                 20, 120, 72, 7, 14, 15, t('戏班开演了。'),
                                                                 40, 216, 72, 0, -1, 0, 0))

    forest = StageData('树林', 2, [0, 1, 2, 3, 4, 6])
    for h in range(3):
        forest.actor(h, 120, 160, hero=h)
    forest.actor(48, 120, 312, flags=0x200, event=11)
    forest.actor(3, 72, 280, event=13)
    forest.actor(6, 168, 280, event=14)
    forest.actor(3, 120, 232, event=15)
    forest.actor(4, 24, 184, event=16)
    forest.actor(4, 216, 184, event=17)
    t = forest.s

    def choose2(question, options, cases):
        return [act(24, 2, 1, lit(-1), lit(t(question)), lit(t('|'.join(options))))] + [
            if_(cmp(var(1), 0, lit(i)), c) for i, c in enumerate(cases)]

    def pop2(text):
        return act(14, lit(15), lit(t(text)))

    forest.trigger([0], [act(42, lit(1))])
    forest.trigger([1], [act(26, lit(1), lit(0))])
    forest.trigger([11], [act(12, lit(1), lit(12), lit(-1), lit(0))])
    forest.trigger([12], [act(7, lit(0), lit(0), lit(120), lit(280))])
    forest.trigger([13], choose2('师父：想学什么？', ['妙手空空', '御剑飞行', '神秘宝物'], [
        [act(47, 2, 2)], [act(48, 2, 2)],
        [act(52, 2, 2, lit(t('购买神秘宝物？|')), lit(15)), if_(cmp(var(2), 0, lit(1)), [pop2('得到神秘宝物。')])]]))
    forest.trigger([9], [pop2('战斗结束。')])
    result = if_(cmp(var(7), 0, lit(1)), [pop2('打赢了。')], [pop2('被打败了。')])
    forest.trigger([14], choose2('山贼：留下买路钱！', ['切磋', '挑战妖狼', '到村口打'], [
        [act(41, 2, 7, lit(0), lit(0)), result], [act(41, 2, 7, lit(1), lit(1)), result],
        [act(12, lit(1), lit(12), lit(0), lit(-1))]]))
    forest.trigger([15], [act(57, 2, 8, lit(100), lit(2))])
    forest.trigger([16], [act(51, lit(0), lit(0))])
    forest.trigger([17], [act(51, lit(1), lit(1))])
    return table([s.bytes() for s in (title, village, forest)])


# ---- records (/d, /t, /EnemyTeam.bin) ----
def template(name, desc, kind, values, counts=(90, 0, 10), matrix=(0,) * 9):
    return (utf(name) + utf(desc) + sh(kind) + sh(6) + it(*values) + sh(3, *counts)
            + sh(3, 3, *matrix))


def combatant(name, desc, kind, level, exp, values, skills, counts=(90, 0, 10), matrix=(0,) * 9):
    return (template(name, desc, kind, values, counts, matrix) + sh(level) + struct.pack('>H', exp)
            + utf(name) + sh(-1) + utf('') + sh(0, 0, 16, 24) + shorts(skills))


def hero(kind, name, sex, values, growth, skills):
    return (combatant(name, '', kind, 1, 0, values, skills, matrix=(30, 0, 0) * 3) + sh(60, 100, sex, 50, 5)
            + shorts(growth) + shorts([-1] * 5) + utf(name))


# support skills (defense 0) heal cost% of life; others strike (defense 3) with morale% more;
# values are what the skill does to its target for `turns` turns; price is the 精 it costs
def skill(kind, name, desc, support=False, heal=0, morale=0, values=(0,) * 6, turns=1, price=10, need='', power=''):
    effects = [0] * 16
    effects[2] = -price
    return (template(name, desc, kind, list(values)) + sh(0, 0, 0, 0 if support else 3, 0, 0, heal, 0, 0, 0, morale, 0)
            + b'\x00' + sh(0) + b'\x00' + sh(turns, 0, 2, 0) + utf(need) + utf(power) + sh(0, 0) + shorts(effects))


def record(name, desc, kind, values, price, category, mode=0, heal=0, spirit=0):
    return (template(name, desc, kind, values) + sh(price, price // 2, category, mode, heal, spirit, 0, 0, 0))


# sex 2 = anyone, owner 4 = anyone
def equipment(kind, name, desc, values, price, slot, sex=2, owner=4, level=0):
    return record(name, desc, kind, values, price, slot) + sh(sex, owner, level, 0)


# flags: 1 visible, 2 revives, 8 cures poison
def item(kind, name, desc, price, heal=0, spirit=0, category=0, mode=0, targets=2, flags=1):
    return record(name, desc, kind, [0] * 6, price, category, mode, heal, spirit) + sh(targets, flags, 0, 0)


def tower(kind, name, level, values, exp, gold, drops=(), item_drops=()):
    return (combatant(name, '', kind, level, gold, values, []) + sh(exp, 20)
            + shorts([d[0] for d in drops]) + shorts([d[1] for d in drops])
            + shorts([d[0] for d in item_drops]) + shorts([d[1] for d in item_drops]) + shorts([]))


def records():
    heroes = [hero(0, '李逍遥', 0, [10, 16, 4, 500, 500, 120], [2, 3, 1, 0, 0, 20], []),
              hero(1, '赵灵儿', 1, [8, 12, 3, 800, 300, 90], [1, 2, 1, 0, 0, 15], [4]),
              hero(2, '林月如', 1, [12, 18, 5, 300, 600, 110], [2, 3, 1, 0, 0, 18], [])]
    skills = []
    for lv in range(4):
        n = '一二三四'[lv]
        skills.append(skill(lv, '剑气' + n, '以剑气伤敌。', morale=20 * (lv + 1), price=8 + 2 * lv,
                            need='%d级可学下一重' % (3 + 2 * lv), power='威力再增两成'))
    for lv in range(4):
        skills.append(skill(4 + lv, '回春术' + '一二三四'[lv], '回复一人的生命。', True, heal=30 + 10 * lv, price=12,
                            need='%d级可学下一重' % (3 + 2 * lv), power='多回复一成生命'))
    for lv in range(4):
        skills.append(skill(8 + lv, '破甲' + '一二三四'[lv], '削弱敌人防御三回合。', values=(0, 0, -5 * (lv + 1), 0, 0, 0),
                            turns=3, price=10, need='%d级可学下一重' % (4 + 2 * lv), power='多削弱五点防御'))
    equips = [equipment(0, '铁剑', '普通的铁剑。', [3, 5, 0, 0, 0, 0], 100, 0),
              equipment(1, '布衣', '粗布衣服。', [0, 0, 3, 0, 0, 0], 80, 1),
              equipment(2, '头巾', '包头的布巾。', [0, 0, 1, 0, 0, 10], 60, 2),
              equipment(3, '草鞋', '轻便的草鞋。', [0, 0, 0, 200, 0, 0], 50, 3),
              equipment(4, '护身符', '保平安的符。', [0, 0, 0, 0, 200, 0], 120, 4),
              equipment(5, '玄铁剑', '五级方可使用。', [12, 18, 0, 0, 0, 0], 600, 0, level=5),
              equipment(6, '绣花鞋', '女子穿的鞋。', [0, 0, 1, 300, 0, 0], 90, 3, sex=1),
              equipment(7, '龙泉剑', '林月如的佩剑。', [8, 12, 0, 0, 0, 0], 400, 0, owner=2)]
    equips += [equipment(k, '木剑', '练习用的木剑。', [1, 2, 0, 0, 0, 0], 10, 0) for k in range(8, 62)]
    equips += [equipment(62, '天蚕宝衣', '刀枪不入的宝衣。', [0, 0, 12, 0, 0, 40], 900, 1),
               equipment(63, '木剑', '练习用的木剑。', [1, 2, 0, 0, 0, 0], 10, 0),
               equipment(64, '木剑', '练习用的木剑。', [1, 2, 0, 0, 0, 0], 10, 0),
               equipment(65, '紫金冠', '镶金的发冠。', [0, 0, 5, 0, 300, 20], 700, 2)]
    items = [item(0, '金创药', '回复三成生命。', 20, heal=30),
             item(1, '大还丹', '全体回复五成生命。', 80, heal=50, mode=2),
             item(2, '回神散', '两人回复三成精。', 40, spirit=30, mode=1, targets=2),
             item(3, '还魂香', '救活倒下的同伴。', 150, heal=20, flags=3),
             item(4, '解毒草', '解除中毒。', 15, flags=9)]
    items += [item(k, '杂物', '没什么用。', 1) for k in range(5, 17)]
    books = {17: ('剑气秘籍', '领悟剑气一重。'), 18: ('剑气二重秘籍', '剑气升到二重。'),
             21: ('回春术秘籍', '领悟回春术。'), 25: ('破甲秘籍', '领悟破甲。')}
    items += [item(k, books.get(k, ('残破秘籍', '看不懂。'))[0], books.get(k, ('', '看不懂。'))[1], 200, category=1)
              for k in range(17, 26)]
    b = sh(len(heroes)) + b''.join(heroes) + sh(len(skills)) + b''.join(skills)
    b += sh(len(equips)) + b''.join(equips) + sh(len(items)) + b''.join(items)
    b += shorts([0, 1])                                     # heroes active from the start
    b += sh(0, 1, 0) + sh(0) + shorts([0, 1, 2, 17, 25]) + shorts([3, 1, 2, 1, 1])   # party: hero 0, items
    b += shorts([0, 1, 3, 5, 6, 7]) + shorts([1, 1, 1, 1, 1, 1])                      # and equipment
    b += sh(10) + it(0, 60, 180, 400, 800, 1400, 2200, 3200, 4500, 6000)   # experience for the next level
    b += shorts([1, 3, 5, 7, 1, 3, 5, 7, 2, 4, 6, 8])       # level needed per skill
    b += shorts([0])                                        # battle backgrounds
    groups = [[0], [1, 1], [0, 0]]
    b += sh(len(groups)) + it(*[sum(4 + 2 * len(x) for x in groups[:k]) for k in range(len(groups))])
    b += shorts([0, 1, 2])                                  # items usable in battle
    b += sh(10, 3, 5, 10, 3)
    chapters = [('第一章 出村', '少年在村里长大，|一心向往剑仙。', 1), ('第二章 树林', '树林里常有山贼出没。', 2),
                ('第三章 远行', '少年终于踏上了旅途。', 2)]
    b += sh(len(chapters)) + b''.join(utf(a) + utf(t) + sh(h) for a, t, h in chapters)
    b += utf('？？？') + utf('剧情尚未进行到。') + utf('#FF0000完成剧情|即可领取奖励。')
    b += sh(4) + shorts([0, 1, 2, 3, 4]) + shorts([62]) + shorts([0, 1, 2, 3, 4]) + shorts([65])
    b += sh(2) + utf('/offer0.png') + utf('/offer1.png') + shorts([0, 1])
    put('/d', b)
    put('/t', sh(2) + tower(0, '山贼', 1, [6, 9, 2, 300, 300, 40], 20, 30, [(0, 30)], [(0, 50)])
        + tower(1, '妖狼', 8, [30, 40, 10, 500, 500, 300], 80, 100))
    put('/EnemyTeam.bin', b''.join(sh(0, len(x), *x) for x in groups))


# ---- UI packs (/sysui.bin, /battle.bin) ----
def header(x, y, w, h, kind, rise=False):
    motion = b'\x01' + sh(0, 10, x, y - 10, 0, -1) + b'\x00' if rise else b'\x00'
    return sh(x, y, w, h) + b'\x01' + sh(0, 0, 32767) + b'\x00' + motion + b'\x00\x00' + sh(kind)


# type 2: a region of pack image 0
def image_widget(x, y, w, h):
    return header(x, y, w, h, 2) + sh(0, 0, 0, w, h, 0)


# type 3: a strip of w x h glyph cells from pack image 0 (digits 0-9, '/', '+', '-', MISS)
def glyph_widget(x, y, w, h, cells=(0,), rise=False, vertical=False, counter=-1, rows=8):
    return (header(x, y, w, h, 3, rise) + sh(0, x, y, 0, 0, 0, 0) + bytes([vertical]) + sh(1, 0, rows, counter)
            + shorts(list(cells)))


def rect_widget(x, y, w, h, colour, fill=True):
    return header(x, y, w, h, 1) + it(colour) + bytes([fill])


# type 4: rows of text; with counter >= 0 the row it selects is drawn in red
def text_widget(x, y, w, h, texts, colour=0xffffff, align=2, counter=-1, rows=0):
    return (header(x, y, w, h, 4) + sh(x, y) + it(colour, 0xff0000 if counter >= 0 else colour) + b'\x01'
            + sh(2, align, rows or len(texts), counter, len(texts)) + b''.join(utf(t) for t in texts))


def spread(size, placed):
    """A panel of `size` widgets: `placed` maps an index to its widget, the rest draw nothing."""
    return [placed.get(i, rect_widget(0, 0, 0, 0, 0)) for i in range(size)]


def particles(x, y, w, h):
    return header(x, y, w, h, 13) + sh(0, 0, 0, 4, 4, 0) + sh(6, 1, 1, 1, 1, 0) + shorts([]) + sh(*([0, 0] * 6))


# link: a panel follows the one whose link equals its parent (-1 = first); mode 0 timed, 1 waits for a key
def panel(widgets=(), counters=2, link=0, parent=-1, frames=0, mode=0):
    return sh(link, 0, parent, frames, mode) + b'\x00\x00\x00' + sh(counters, 0, 0, len(widgets)) + b''.join(widgets)


def ui_pack(panels, images=()):
    return sh(len(images)) + b''.join(utf(n) + sh(0) for n in images) + sh(0) + it(len(panels)) + b''.join(panels)


def battle_pack():
    teams = [rect_widget(0, 0, 16, 2, 0xffffff) for _ in range(8)] + [image_widget(0, 0, 8, 8) for _ in range(8)]
    bars = [rect_widget(0, 244, 240, 76, 0x202840), glyph_widget(4, 248, 16, 16, [0, 1, 2])]
    for i in range(3):
        y = 248 + 24 * i
        bars += [rect_widget(24, y, 46, 4, 0x404040), rect_widget(24, y + 8, 46, 4, 0x404040),
                 glyph_widget(76, y, 8, 10), glyph_widget(150, y, 8, 10),
                 rect_widget(24, y, 46, 4, 0xd03030), rect_widget(24, y + 8, 46, 4, 0x3060d0)]
    hits = [glyph_widget(0, 0, 8, 10, rise=True) for _ in range(8)]
    gauge = [rect_widget(228, 150, 8, 80, 0x404040), image_widget(228, 150, 8, 80), glyph_widget(220, 232, 8, 10)]
    target = [text_widget(0, 8, 240, 16, ['目标'])]
    hint = [text_widget(0, 224, 240, 16, [''])]
    pick = [rect_widget(4, 200, 60, 20, 0x202840), glyph_widget(8, 202, 16, 16), glyph_widget(28, 204, 8, 10)]
    drop = [rect_widget(0, 0, 1, 1, 0) for _ in range(12)]
    drop[5] = text_widget(70, 204, 100, 16, [''])
    drop[8] = glyph_widget(170, 204, 8, 10)
    drop[11] = glyph_widget(200, 204, 8, 10)
    panels = [panel(teams), panel(bars), panel(hits), panel(gauge), panel(target), panel(hint), panel(pick), panel(drop)]
    return ui_pack(panels + [panel() for _ in range(13)], ['/glyphs.png'])


def ui():
    paper, ink = 0xffefce, 0x000000
    back = rect_widget(0, 0, 176, 220, paper)
    sysui = [panel() for _ in range(19)]
    # 0 tabs and money, drawn on the whole screen
    sysui[0] = panel(spread(6, {0: rect_widget(0, 50, 32, 130, 0x393b3a),
                                1: text_widget(2, 54, 30, 18, ['状态', '装备', '物品', '技能', '秘籍', '剧情'], counter=0),
                                2: rect_widget(32, 272, 176, 16, 0x393b3a), 3: text_widget(34, 273, 40, 14, ['银两']),
                                5: glyph_widget(80, 275, 8, 10)}), counters=1)
    # 1 status: numbers and the life and spirit bars under the portraits of panel 4
    labels = ['等级', '生命', '精', '气', '攻击', '防御', '闪避', '暴击', '经验']
    status = {0: back, 1: text_widget(8, 52, 50, 18, labels, ink)}
    for i, n in enumerate([45, 42, 43, 55, 56, 58, 59, 60, 61]):
        status[n] = glyph_widget(60, 56 + 18 * i, 8, 10)
    status[57] = glyph_widget(120, 56 + 18 * 4, 8, 10)
    status[39] = rect_widget(100, 76, 74, 4, 0xd03030)
    status[41] = rect_widget(100, 94, 74, 4, 0x3060d0)
    sysui[1] = panel(spread(62, status), counters=1)
    # 2 equipment slots
    sysui[2] = panel(spread(40, {0: back, 1: text_widget(8, 56, 40, 18, ['武器', '护甲', '头饰', '鞋子', '饰品'], ink),
                                 38: text_widget(56, 56, 110, 18, [''] * 5, ink, counter=0),
                                 39: text_widget(8, 160, 160, 18, [''], ink)}), counters=1)
    # 3 item list with icons, counts and a three-line description
    sysui[3] = panel(spread(48, {0: back, 26: glyph_widget(8, 28, 16, 16, vertical=True, counter=0, rows=7),
                                 27: text_widget(28, 28, 100, 18, [], ink, counter=0, rows=7),
                                 28: text_widget(130, 28, 40, 18, [], ink, counter=0, rows=7),
                                 29: rect_widget(84, 22, 8, 4, 0xf5c75c), 46: rect_widget(84, 158, 8, 4, 0xf5c75c),
                                 47: text_widget(8, 164, 160, 16, [''] * 3, ink)}), counters=1)
    # 4 party portraits: 0-2 for heroes 2, 1, 0; 3-5 the same when selected
    sysui[4] = panel([image_widget(0, 4, 40, 40) for _ in range(3)] + [image_widget(0, 0, 44, 44) for _ in range(3)])
    sysui[6] = panel(spread(12, {0: rect_widget(20, 40, 136, 120, 0xfcfcfa),
                                 11: text_widget(28, 48, 120, 18, [], ink, counter=0, rows=6)}), counters=1)
    sysui[7] = panel([text_widget(30, 40, 70, 18, ['最小攻击', '最大攻击', '防御', '闪避', '暴击', '生命', '精'], ink),
                      text_widget(100, 40, 40, 18, [''] * 7, 0xd03030)])
    sysui[8] = panel([text_widget(8, 4, 50, 18, ['道具']), text_widget(60, 4, 50, 18, ['装备'])], counters=1)
    sysui[9] = panel([text_widget(8, 4, 60, 18, [''], ink)])
    sysui[10] = panel(spread(47, {0: back, 26: rect_widget(84, 54, 8, 4, 0xf5c75c),
                                  28: text_widget(8, 164, 160, 16, [''] * 3, ink),
                                  46: rect_widget(84, 158, 8, 4, 0xf5c75c)}))
    sysui[11] = panel([glyph_widget(8, 60, 16, 16, vertical=True, counter=0, rows=5),
                       text_widget(28, 60, 120, 18, [], ink, counter=0, rows=5)], counters=1)
    sysui[12] = panel([rect_widget(0, 0, 0, 0, 0), text_widget(36, 40, 100, 18, [''], ink),
                       glyph_widget(36, 64, 8, 10), glyph_widget(36, 84, 8, 10), glyph_widget(36, 104, 8, 10)])
    sysui[13] = panel([back] + spread(28, {26: text_widget(8, 8, 160, 18, [], ink, counter=0, rows=5),
                                           27: text_widget(8, 120, 176, 16, [], ink, rows=5)})[1:], counters=1)
    sysui[14] = panel([glyph_widget(0, 0, 32, 16, [0, 1], counter=0, rows=1),
                       glyph_widget(0, 0, 32, 16, [1, 0], counter=0, rows=1)], counters=1)
    sysui[15] = panel(spread(23, {0: back, 16: image_widget(56, 8, 64, 64), 17: text_widget(8, 80, 160, 18, ['']),
                                  18: text_widget(8, 100, 160, 16, [''], rows=4),
                                  19: particles(20, 8, 30, 60), 20: particles(126, 8, 30, 60),
                                  22: text_widget(8, 170, 160, 18, [''])}), counters=1)
    sysui[16] = panel([back, text_widget(60, 80, 60, 20, ['购买', '特价', '离开'], ink, counter=0)], counters=1)
    sysui[17] = sysui[18] = panel([rect_widget(0, 0, 240, 320, 0xf5c75c, False), rect_widget(2, 2, 236, 316, 0xffefce, False),
                                   text_widget(0, 290, 240, 16, ['按确定键返回'])], parent=0)
    put('/sysui.bin', ui_pack(sysui, ['/glyphs.png']))
    put('/battle.bin', battle_pack())
    put('/intro.bin', ui_pack([
        panel([rect_widget(0, 0, 240, 320, 0x102040), text_widget(0, 140, 240, 16, ['很久很久以前……'])], link=1, frames=20),
        panel([rect_widget(0, 0, 240, 320, 0x204010), text_widget(0, 140, 240, 16, ['剑仙的故事开始了', '按确定键继续'])],
              link=2, parent=1, mode=1)]))


def main():
    os.makedirs(OUT, exist_ok=True)
    for i, c in enumerate(COLOURS):
        png('/chr%d.png' % i, 48 if i == 5 else 16, 48 if i == 5 else 24, c)
    png('/picture.png', 200, 150, (120, 160, 200))
    png('/glyphs.png', 136, 128, (110, 90, 60))
    png('/bg0.png', 240, 320, (90, 110, 70))
    png('/offer0.png', 64, 64, (200, 60, 60))
    png('/offer1.png', 64, 64, (60, 60, 200))
    png('/ground.png', 16, 16, (60, 140, 60))
    png('/wall.png', 16, 16, (110, 100, 90))
    png('/title.png', 240, 320, (30, 40, 90))
    png('/over.png', 240, 320, (60, 0, 0))
    png('/ui_frame.png', 8, 8, (245, 199, 92))
    png('/button.png', 64, 20, (57, 59, 58))
    png('/arrow.png', 16, 8, (245, 199, 92))
    put(SPLASH[0], seal(png(None, 120, 60, (230, 230, 230))))
    for name in ('/m0.mid', '/m1.mid', '/m2.mid', '/se1.mid', '/se2.mid'):
        silent_midi(name)
    put('/a', sprites())
    put('/b', maps())
    put('/s', stages())
    records()
    ui()
    print('ImageSplashCanvas literals:', ['"%s"' % java_literal(v) for v in SPLASH])


main()
