/* Rule tests for the engine: each group fails when a rule of the game breaks. */
#include <stdio.h>
#include <string.h>
#include "../../main/jni/bg.h"

static int passed, failed;
#define CHECK(c) do { if (c) passed++; else { failed++; fprintf(stderr, "FAIL %s:%d %s\n", __FILE__, __LINE__, #c); } } while (0)

static Board empty(void) { Board b; memset(&b, 0, sizeof b); return b; }
static int legal(const Board *b, int side, int d1, int d2, int from, int die)
{
    int dice[4] = { d1, d2, d1, d1 };
    return bd_step_legal(b, side, dice, d1 == d2 ? 4 : 2, from, die);
}

static void test_moving_and_hitting(void)
{
    Board b;
    int to;
    bd_start(&b);
    CHECK(bd_pips(&b, 0) == 167 && bd_pips(&b, 1) == 167);
    CHECK(!bd_can_step(&b, 0, 24, 5, &to));          /* lands on the other side's 6 point: two pieces */
    CHECK(bd_can_step(&b, 0, 24, 3, &to) && to == 21);
    CHECK(!bd_can_step(&b, 0, 23, 1, &to));          /* no piece there */
    b = empty();
    b.p[0][10] = 1; b.p[1][25 - 7] = 1; b.p[0][OFF] = 14; b.p[1][OFF] = 14;
    CHECK(bd_apply(&b, 0, 10, 7) == 1 && b.p[1][18] == 0 && b.p[1][BAR] == 1);
}

static void test_bar_first(void)
{
    Board b = empty();
    b.p[0][BAR] = 1; b.p[0][13] = 14;
    b.p[1][6] = 2; b.p[1][5] = 13;                    /* blocks entry on 19 and 20 */
    CHECK(!legal(&b, 0, 3, 1, 13, 3));
    CHECK(legal(&b, 0, 3, 1, BAR, 3));
    CHECK(!legal(&b, 0, 6, 5, BAR, 6) && !legal(&b, 0, 6, 5, 13, 6));   /* no entry: nothing moves */
    { int dice[2] = { 6, 5 }; CHECK(bd_max_steps(&b, 0, dice, 2) == 0); }
}

static void test_bearing_off(void)
{
    Board b = empty();
    b.p[0][7] = 1; b.p[0][3] = 14; b.p[1][1] = 15;
    CHECK(!legal(&b, 0, 3, 4, 3, 3));                 /* a piece is still outside home */
    b.p[0][7] = 0; b.p[0][5] = 1;
    CHECK(legal(&b, 0, 6, 1, 5, 6));                  /* higher die bears off the farthest piece */
    CHECK(!legal(&b, 0, 6, 4, 3, 6));                 /* ...but not a nearer one */
    CHECK(legal(&b, 0, 3, 4, 3, 3));
}

static void test_both_dice_and_larger_die(void)
{
    Board b = empty();
    int dice[2] = { 6, 2 };
    /* One piece on 10: 10-6=4 then 4-2=2 plays both; 10-2=8 then 8-6=2 also. With the other side
       holding 4, only 2 first then 6 plays both. */
    b.p[0][10] = 1; b.p[0][OFF] = 14;
    b.p[1][25 - 4] = 2; b.p[1][OFF] = 13;
    CHECK(bd_max_steps(&b, 0, dice, 2) == 2);
    CHECK(!legal(&b, 0, 6, 2, 10, 6));
    CHECK(legal(&b, 0, 6, 2, 10, 2));
    /* Only one die can be played, either one: the larger must be. */
    b = empty();
    b.p[0][10] = 1; b.p[0][OFF] = 14;
    b.p[1][25 - 2] = 2; b.p[1][25 - 6] = 2; b.p[1][OFF] = 11;   /* 10-6=4 free, 4-2=2 blocked; 10-2=8 free, 8-6=2 blocked */
    CHECK(bd_max_steps(&b, 0, dice, 2) == 1);
    CHECK(legal(&b, 0, 6, 2, 10, 6));
    CHECK(!legal(&b, 0, 6, 2, 10, 2));
    {
        Play plays[64];
        int n = bd_gen_plays(&b, 0, dice, 2, plays, 64);
        CHECK(n == 1 && plays[0].n == 1 && plays[0].s[0].die == 6);
    }
}

static void test_doubles_play_four(void)
{
    Board b;
    Play plays[3000];
    int dice[4] = { 3, 3, 3, 3 }, n, i, four = 1;
    bd_start(&b);
    n = bd_gen_plays(&b, 0, dice, 4, plays, 3000);
    CHECK(n > 10);
    for (i = 0; i < n; i++) if (plays[i].n != 4) four = 0;
    CHECK(four);
}

static void test_win_kinds(void)
{
    Board b = empty();
    b.p[0][OFF] = 15;
    b.p[1][OFF] = 3; b.p[1][10] = 12;
    CHECK(bd_win_kind(&b, 0) == 1);
    b.p[1][OFF] = 0; b.p[1][10] = 15;
    CHECK(bd_win_kind(&b, 0) == 2);
    b.p[1][10] = 14; b.p[1][20] = 1;                  /* a piece in the winner's home board */
    CHECK(bd_win_kind(&b, 0) == 3);
    b.p[1][20] = 0; b.p[1][BAR] = 1;
    CHECK(bd_win_kind(&b, 0) == 3);
}

/* Plays a whole game between two levels; returns the winner's side. */
static int play_game(int level0, int level1, uint32_t *rng)
{
    Board b;
    int side = rng_next(rng) % 2, turns;
    bd_start(&b);
    for (turns = 0; turns < 1000; turns++) {
        int d1 = 1 + rng_next(rng) % 6, d2 = 1 + rng_next(rng) % 6, dice[4] = { d1, d2, d1, d1 }, k;
        Play p;
        if (ai_choose(&b, side, dice, d1 == d2 ? 4 : 2, side ? level1 : level0, rng, &p))
            for (k = 0; k < p.n; k++) bd_apply(&b, side, p.s[k].from, p.s[k].to);
        if (b.p[side][OFF] == 15) return side;
        side = 1 - side;
    }
    return -1;
}

static void test_levels_and_doubling(void)
{
    uint32_t rng = 12345;
    int i, expertWins = 0, midWins = 0;
    Board b;
    for (i = 0; i < 200; i++) if (play_game(6, 1, &rng) == 0) expertWins++;
    for (i = 0; i < 200; i++) if (play_game(4, 1, &rng) == 0) midWins++;
    fprintf(stderr, "expert beat beginner %d/200, intermediate %d/200\n", expertWins, midWins);
    CHECK(expertWins > 140);
    CHECK(midWins > 120);
    bd_start(&b);
    CHECK(!ai_offers_double(&b, 0, 6));               /* even opening: no double */
    b.p[1][24] = 0; b.p[1][BAR] = 2;                  /* far ahead in the race with two on the bar */
    b.p[0][24] = 0; b.p[0][6] += 2;
    CHECK(ai_offers_double(&b, 0, 6));
    CHECK(!ai_takes_double(&b, 1, 6));
}

int main(void)
{
    test_moving_and_hitting();
    test_bar_first();
    test_bearing_off();
    test_both_dice_and_larger_die();
    test_doubles_play_four();
    test_win_kinds();
    test_levels_and_doubling();
    printf("rules: %d passed, %d failed\n", passed, failed);
    return failed != 0;
}
