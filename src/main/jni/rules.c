/* Backgammon rules, legal plays and the computer players' judgement. */
#include <string.h>
#include "bg.h"

uint32_t rng_next(uint32_t *state)
{
    uint32_t x = *state ? *state : 0x9E3779B9u;
    x ^= x << 13; x ^= x >> 17; x ^= x << 5;
    *state = x;
    return x;
}

void bd_start(Board *b)
{
    int s;
    memset(b, 0, sizeof *b);
    for (s = 0; s < 2; s++) {
        b->p[s][24] = 2; b->p[s][13] = 5; b->p[s][8] = 3; b->p[s][6] = 5;
    }
}

int bd_pips(const Board *b, int side)
{
    int i, n = 0;
    for (i = 1; i <= 25; i++) n += i * b->p[side][i];
    return n;
}

/* A position in side's own numbering as side 0 numbers it (and back): bar and tray stay. */
int bd_abs(int side, int own)
{
    return own == BAR || own == OFF || side == 0 ? own : 25 - own;
}

/* One piece of side from 'from' by 'die', without regard to the other dice. */
int bd_can_step(const Board *b, int side, int from, int die, int *to)
{
    int i, t = from - die;
    if (from < 1 || from > 25 || die < 1 || die > 6 || b->p[side][from] <= 0) return 0;
    if (b->p[side][BAR] > 0 && from != BAR) return 0;
    if (t >= 1) {
        if (b->p[1 - side][25 - t] >= 2) return 0;
        *to = t;
        return 1;
    }
    for (i = 7; i <= 25; i++) if (b->p[side][i]) return 0;      /* bear off only with all home */
    if (t < 0) for (i = from + 1; i <= 6; i++) if (b->p[side][i]) return 0;
    *to = OFF;
    return 1;
}

/* Moves the piece; a blot landed on goes to the bar. Returns 1 on a hit. */
int bd_apply(Board *b, int side, int from, int to)
{
    b->p[side][from]--;
    b->p[side][to]++;
    if (to >= 1 && b->p[1 - side][25 - to] == 1) {
        b->p[1 - side][25 - to] = 0;
        b->p[1 - side][BAR]++;
        return 1;
    }
    return 0;
}

static void drop_die(const int *dice, int nd, int k, int *rest)
{
    int i, j = 0;
    for (i = 0; i < nd; i++) if (i != k) rest[j++] = dice[i];
}

/* The most dice that can be played from this position. */
int bd_max_steps(const Board *b, int side, const int *dice, int nd)
{
    int k, from, to, best = 0, rest[4];
    for (k = 0; k < nd && best < nd; k++) {
        if (k > 0 && dice[k] == dice[k - 1]) continue;
        drop_die(dice, nd, k, rest);
        for (from = 25; from >= 1 && best < nd; from--) {
            Board c;
            int r;
            if (!bd_can_step(b, side, from, dice[k], &to)) continue;
            c = *b;
            bd_apply(&c, side, from, to);
            r = 1 + bd_max_steps(&c, side, rest, nd - 1);
            if (r > best) best = r;
        }
    }
    return best;
}

/* A step is legal when it starts a play that uses as many dice as can be used, and, when only one
   of two different dice can be used, it is the larger one where that can be played. */
int bd_step_legal(const Board *b, int side, const int *dice, int nd, int from, int die)
{
    int k, to, t2, m, rest[4];
    Board c;
    for (k = 0; k < nd && dice[k] != die; k++) ;
    if (k == nd || !bd_can_step(b, side, from, die, &to)) return 0;
    m = bd_max_steps(b, side, dice, nd);
    c = *b;
    bd_apply(&c, side, from, to);
    drop_die(dice, nd, k, rest);
    if (1 + bd_max_steps(&c, side, rest, nd - 1) < m) return 0;
    if (m == 1 && nd == 2 && dice[0] != dice[1]) {
        int larger = dice[0] > dice[1] ? dice[0] : dice[1], f;
        if (die < larger)
            for (f = 25; f >= 1; f--) if (bd_can_step(b, side, f, larger, &t2)) return 0;
    }
    return 1;
}

#define MAX_GEN 3000
static Board genBoards[MAX_GEN];
typedef struct { Play *out; int max, n, best; } Gen;

static void gen_add(Gen *g, const Board *b, const Play *p)
{
    int i;
    if (p->n < g->best) return;
    if (p->n > g->best) { g->best = p->n; g->n = 0; }
    for (i = 0; i < g->n; i++) if (!memcmp(&genBoards[i], b, sizeof *b)) return;
    if (g->n >= g->max || g->n >= MAX_GEN) return;
    genBoards[g->n] = *b;
    g->out[g->n++] = *p;
}

/* Doubles are generated with the starting points in falling order, which reaches every position. */
static void gen_rec(Gen *g, const Board *b, int side, const int *dice, int nd, Play *p, int top)
{
    int from, to, any = 0;
    if (nd > 0) {
        for (from = top; from >= 1; from--) {
            Board c;
            if (!bd_can_step(b, side, from, dice[0], &to)) continue;
            any = 1;
            c = *b;
            bd_apply(&c, side, from, to);
            p->s[p->n].from = from; p->s[p->n].to = to; p->s[p->n].die = dice[0]; p->n++;
            gen_rec(g, &c, side, dice + 1, nd - 1, p, nd > 1 && dice[1] == dice[0] ? from : 25);
            p->n--;
        }
    }
    if (!any) gen_add(g, b, p);
}

/* All distinct plays for the roll that use as many dice as possible. */
int bd_gen_plays(const Board *b, int side, const int *dice, int nd, Play *out, int max)
{
    Gen g;
    Play p;
    g.out = out; g.max = max; g.n = 0; g.best = 0;
    p.n = 0;
    gen_rec(&g, b, side, dice, nd, &p, 25);
    if (nd == 2 && dice[0] != dice[1]) {
        int swapped[2];
        swapped[0] = dice[1]; swapped[1] = dice[0];
        gen_rec(&g, b, side, swapped, 2, &p, 25);
        if (g.best == 1) {
            int i, j = 0, larger = dice[0] > dice[1] ? dice[0] : dice[1], has = 0;
            for (i = 0; i < g.n; i++) if (out[i].s[0].die == larger) has = 1;
            if (has) {
                for (i = 0; i < g.n; i++) if (out[i].s[0].die == larger) out[j++] = out[i];
                g.n = j;
            }
        }
    }
    if (g.best == 0) return 0;
    return g.n;
}

/* 1 single, 2 gammon (the loser bore off none), 3 backgammon (and has a piece on the bar or in
   the winner's home board). */
int bd_win_kind(const Board *b, int winner)
{
    int i, loser = 1 - winner;
    if (b->p[loser][OFF] > 0) return 1;
    for (i = 19; i <= 25; i++) if (b->p[loser][i]) return 3;
    return 2;
}

/* A rough chance that side, on roll, wins: the race lead, with pieces on the bar counted. */
double bd_win_chance(const Board *b, int side)
{
    int my = bd_pips(b, side), op = bd_pips(b, 1 - side);
    double lead = (op - my + 8.0) / (my > 40 ? my : 40), p;
    lead += 0.05 * (b->p[1 - side][BAR] - b->p[side][BAR]);
    p = 0.5 + 2.0 * lead;
    return p < 0.01 ? 0.01 : p > 0.99 ? 0.99 : p;
}

/* The position after side's play, from side's view; each level weighs more of the game. */
static double evaluate(const Board *b, int s, int level)
{
    int o = 1 - s, i, d, myMax = 0, opMax = 0, run = 0;
    double v;
    if (b->p[s][OFF] == 15) return 1e6;
    for (i = 25; i >= 1 && !myMax; i--) if (b->p[s][i]) myMax = i;
    for (i = 25; i >= 1 && !opMax; i--) if (b->p[o][i]) opMax = i;
    v = bd_pips(b, o) - bd_pips(b, s);
    if (myMax + opMax <= 25) {                        /* contact is broken: a race */
        if (level >= 4) {
            v += 2.0 * b->p[s][OFF];
            for (i = 1; i <= 6; i++) if (b->p[s][i] > 3) v -= 0.5 * (b->p[s][i] - 3);
        }
        return v;
    }
    v += 8.0 * b->p[o][BAR];
    if (level >= 3) {
        for (i = 1; i <= 24; i++) {
            if (b->p[s][i] >= 2) {
                v += i <= 6 ? 4.0 : i == 7 ? 3.0 : i >= 19 ? 2.0 : 1.5;
                run++;
                if (run >= 3) v += run;
            } else run = 0;
        }
    }
    if (level >= 4) {
        for (i = 1; i <= 24; i++) {
            double shots = 0;
            if (b->p[s][i] != 1) continue;
            for (d = 1; d <= 12; d++) {
                int q = 25 - i + d;
                if (q <= 25 && b->p[o][q] > 0) shots += d <= 6 ? 2.0 : 1.0;
            }
            v -= shots * (level >= 5 ? 1.3 : 1.0) * (i <= 12 ? 1.4 : 1.0);
        }
    }
    if (level >= 5) {
        for (i = 1; i <= 24; i++) if (b->p[s][i] > 4) v -= 0.8 * (b->p[s][i] - 4);
        for (i = 19; i <= 24; i++) if (b->p[s][i] >= 2) v += 1.5;
    }
    if (level >= 6) {
        for (i = 1; i <= 6; i++) if (b->p[o][25 - i] >= 2 && b->p[s][i] == 0) v -= 1.0; /* opponent's anchors in my home */
        v -= 0.5 * b->p[s][BAR];
    }
    return v;
}

static Play plays[MAX_GEN];

/* Beginner (1) plays at random; each level above weighs more and errs less. */
int ai_choose(const Board *b, int side, const int *dice, int nd, int level, uint32_t *rng, Play *out)
{
    static const double noise[7] = { 0, 0, 14.0, 7.0, 3.0, 1.0, 0 };
    int n = bd_gen_plays(b, side, dice, nd, plays, MAX_GEN), i, k, best = 0;
    double bestV = -1e18;
    if (n == 0) { out->n = 0; return 0; }
    if (level <= 1) { *out = plays[rng_next(rng) % n]; return 1; }
    for (i = 0; i < n; i++) {
        Board c = *b;
        double v;
        for (k = 0; k < plays[i].n; k++) bd_apply(&c, side, plays[i].s[k].from, plays[i].s[k].to);
        v = evaluate(&c, side, level);
        if (noise[level] > 0) v += noise[level] * ((rng_next(rng) % 2001) / 1000.0 - 1.0);
        if (v > bestV) { bestV = v; best = i; }
    }
    *out = plays[best];
    return 1;
}

int ai_offers_double(const Board *b, int side, int level)
{
    return bd_win_chance(b, side) >= 0.82 - 0.02 * level;
}

int ai_takes_double(const Board *b, int side, int level)
{
    (void)level;
    return 1.0 - bd_win_chance(b, 1 - side) >= 0.25;
}
