/* Game flow: turns, dice, the computer's turns, doubling, review, commands, input and saved state. */
#include <stdio.h>
#include <string.h>
#include "bg.h"

#define ROLL_MS 300
#define THINK_MS 300
#define STEP_MS 200
#define PASS_MS 1200
#define SAVE_MAGIC 0x42470402

Engine E;

static void set_msg(int id)
{
    E.msg = id;
    E.msgText[0] = 0;
    E.dirty = 1;
}

void game_init(void)
{
    int i;
    for (i = 0; i < 8; i++) snprintf(E.names[i], sizeof E.names[i], "%s", str(i == 0 ? S_NAME_HUMAN : S_COMPUTER_1 + i - 1));
    E.nextOpp = E.opponent = 1;
    E.display = DT_FRONT;
    E.sel = -1;
    E.pressed = -1;
    E.msg = -1;
    E.dirty = 1;
}

int game_is_human(int side)
{
    return side == E.g.ownerSide || E.g.opponent == 7;
}

int game_unfinished(void)
{
    return E.g.active;
}

const char *player_name(int side)
{
    return E.names[side == E.g.ownerSide ? 0 : E.g.opponent];
}

int game_remaining(int *rem)
{
    int i, n = 0;
    for (i = 0; i < E.g.nd; i++) if (!E.g.used[i]) rem[n++] = E.g.dice[i];
    return n;
}

static void roll(void)
{
    Game *g = &E.g;
    int a = 1 + rng_next(&E.rng) % 6, b = 1 + rng_next(&E.rng) % 6;
    if (g->phase == PH_OPENING) {
        while (a == b) b = 1 + rng_next(&E.rng) % 6;
        g->turn = a > b ? 0 : 1;            /* side 0 threw the first die */
    }
    g->dice[0] = a; g->dice[1] = b; g->nd = 2;
    if (a == b) { g->dice[2] = g->dice[3] = a; g->nd = 4; }
    memset(g->used, 0, sizeof g->used);
    g->phase = PH_ROLLING;
    g->timer = ROLL_MS;
    E.sel = -1;
    E.lastShown = 0;
    set_msg(-1);
}

static void begin_moves(void)
{
    Game *g = &E.g;
    g->turnStart = g->b;
    g->cur.n = 0;
    if (bd_max_steps(&g->b, g->turn, g->dice, g->nd) == 0) {
        set_msg(S_NO_MOVES);
        g->phase = PH_PASS;
        g->timer = PASS_MS;
        return;
    }
    g->phase = PH_MOVE;
    g->timer = STEP_MS;
    if (!game_is_human(g->turn)) {
        ai_choose(&g->b, g->turn, g->dice, g->nd, g->opponent, &E.rng, &g->plan);
        g->cur.n = 0;
    }
}

static void record_turn(void)
{
    Game *g = &E.g;
    Turn *t;
    if (g->nh >= MAX_HIST) {
        memmove(&g->hist[0], &g->hist[1], sizeof(Turn) * (MAX_HIST - 1));
        g->nh--;
    }
    t = &g->hist[g->nh++];
    t->before = g->turnStart; t->side = g->turn; t->cube = g->cube; t->cubeOwner = g->cubeOwner; t->play = g->cur;
    E.view = g->nh;
}

static void score(int winner, int kind)
{
    Game *g = &E.g;
    int who = winner == g->ownerSide ? 0 : 1;
    g->winner = winner; g->kind = kind; g->points = kind * g->cube;
    E.sc.wins[g->opponent][who][kind - 1]++;
    E.sc.points[g->opponent][who] += g->points;
    g->active = 0;
    g->phase = PH_OVER;
    E.sel = -1;
    E.dirty = 1;
}

static void game_over(int winner, int kind)
{
    char text[256], pts[16];
    score(winner, kind);
    snprintf(pts, sizeof pts, "%d", E.g.points);
    fmt(text, sizeof text, str(S_WIN_SINGLE + kind - 1), player_name(winner), pts, 0, 0);
    ui_dialog(D_GAME_OVER, E.g.points, text);
}

static void end_turn(void)
{
    Game *g = &E.g;
    record_turn();
    g->turn = 1 - g->turn;
    g->nd = 0;
    g->cur.n = 0;
    g->phase = PH_ROLL;
    g->timer = THINK_MS;
    E.sel = -1;
}

/* Plays one step of the side to move; ends the game or the turn when it is due. */
static void play_step(int from, int to, int die)
{
    Game *g = &E.g;
    int i, rem[4], nr;
    bd_apply(&g->b, g->turn, from, to);
    for (i = 0; i < g->nd; i++) if (!g->used[i] && g->dice[i] == die) { g->used[i] = 1; break; }
    g->cur.s[g->cur.n].from = from; g->cur.s[g->cur.n].to = to; g->cur.s[g->cur.n].die = die; g->cur.n++;
    E.dirty = 1;
    if (g->b.p[g->turn][OFF] == 15) {
        record_turn();
        game_over(g->turn, bd_win_kind(&g->b, g->turn));
        return;
    }
    nr = game_remaining(rem);
    if (nr == 0 || bd_max_steps(&g->b, g->turn, rem, nr) == 0) end_turn();
}

/* A person's step from 'from' to 'to' (the mover's numbering; 0 the tray). */
static int try_step(int from, int to)
{
    Game *g = &E.g;
    int rem[4], nr = game_remaining(rem), i, die, t;
    if (to == OFF) {
        for (die = 1; die <= 6; die++) {
            for (i = 0; i < nr && rem[i] != die; i++) ;
            if (i < nr && bd_can_step(&g->b, g->turn, from, die, &t) && t == OFF
                && bd_step_legal(&g->b, g->turn, rem, nr, from, die)) {
                play_step(from, OFF, die);
                set_msg(-1);
                return 1;
            }
        }
        set_msg(S_INVALID_MOVE);
        return 0;
    }
    die = from - to;
    for (i = 0; i < nr && rem[i] != die; i++) ;
    if (i == nr) {
        for (i = 0; i < g->nd && !(g->used[i] && g->dice[i] == die); i++) ;
        set_msg(i < g->nd ? S_DICE_USED : S_INVALID_MOVE);
        return 0;
    }
    if (!bd_step_legal(&g->b, g->turn, rem, nr, from, die)) {
        set_msg(S_INVALID_MOVE);
        return 0;
    }
    play_step(from, to, die);
    set_msg(-1);
    return 1;
}

static int reviewing(void)
{
    if (E.view < E.g.nh) {
        ui_dialog(D_RESUME, 0, 0);
        return 1;
    }
    return 0;
}

static void ask_roll(void)
{
    Game *g = &E.g;
    if (reviewing()) return;
    if (g->phase == PH_OPENING || (g->phase == PH_ROLL && game_is_human(g->turn))) roll();
    else if (g->phase == PH_ROLL || g->phase == PH_MOVE) set_msg(game_is_human(g->turn) ? S_DICE_USED : S_OPPOSITIONS_TURN);
}

/* A tap (or key action) on a position, given in side 0's numbering (25 bar, 0 tray). */
static void tap_pos(int pos, int down, int up)
{
    Game *g = &E.g;
    int own;
    if (g->phase != PH_MOVE || !game_is_human(g->turn)) {
        if (down && (g->phase == PH_ROLL || g->phase == PH_MOVE || g->phase == PH_ROLLING) && !game_is_human(g->turn))
            set_msg(S_OPPOSITIONS_TURN);
        return;
    }
    own = bd_abs(g->turn, pos);
    if (down && E.view < g->nh) { reviewing(); return; }
    if (down) {
        E.downPos = own;
        if (E.sel < 0) {
            if (own != OFF && g->b.p[g->turn][own] > 0) { E.sel = own; E.dragging = 1; E.lastShown = 0; }
            else if (own != OFF && own != BAR && g->b.p[1 - g->turn][25 - own] > 0) set_msg(S_INVALID_PIECE);
            else set_msg(S_NO_PIECE);
        }
        E.dirty = 1;
    }
    if (up && E.sel >= 0) {
        int wasDrag = E.dragging;
        E.dragging = 0;
        E.dirty = 1;
        if (own == E.sel) {
            if (!wasDrag || E.downPos != own) E.sel = -1;    /* a second tap puts it back */
            return;
        }
        if (!wasDrag && E.downPos != own) return;
        if (!try_step(E.sel, own) && !wasDrag && own != OFF && g->b.p[g->turn][own] > 0) {
            E.sel = own;
            set_msg(-1);
            return;
        }
        E.sel = -1;
    }
}

static int may_double(int side)
{
    Game *g = &E.g;
    return g->doubling && g->active && g->phase == PH_ROLL && g->turn == side
           && (g->cubeOwner < 0 || g->cubeOwner == side) && g->cube < 64;
}

static void offer_double(int doubler)
{
    Game *g = &E.g;
    char text[256], v[16];
    g->doubler = doubler;
    snprintf(v, sizeof v, "%d", g->cube * 2);
    g->phase = PH_ASK;
    if (game_is_human(1 - doubler)) {
        fmt(text, sizeof text, str(S_A_DOUBLES_B), player_name(doubler), v, 0, 0);
        ui_dialog(D_OPPO_DOUBLES, g->cube * 2, text);
    } else if (ai_takes_double(&g->b, 1 - doubler, g->opponent)) {
        fmt(text, sizeof text, str(S_ACCEPTS), player_name(1 - doubler), v, 0, 0);
        ui_dialog(D_ACCEPTS, g->cube * 2, text);
    } else {
        fmt(text, sizeof text, str(S_DECLINES), player_name(1 - doubler), v, 0, 0);
        ui_dialog(D_DECLINES, g->cube, text);
    }
}

static void take_double(int accepted)
{
    Game *g = &E.g;
    if (g->phase != PH_ASK) return;
    if (!accepted) { game_over(g->doubler, 1); return; }
    g->cube *= 2;
    g->cubeOwner = 1 - g->doubler;
    g->phase = PH_ROLL;
    g->timer = THINK_MS;
    E.dirty = 1;
}

static void new_game(void)
{
    Game *g = &E.g;
    memset(g, 0, sizeof *g);
    bd_start(&g->b);
    g->active = 1;
    g->phase = PH_OPENING;
    g->cube = 1;
    g->cubeOwner = -1;
    g->doubling = E.nextDoubling;
    g->ownerSide = E.ownerSide = E.nextTeam;
    g->opponent = E.opponent = E.nextOpp;
    E.view = 0;
    E.sel = -1;
    E.scoreShowing = 0;
    E.lastShown = 0;
    E.display = DT_GAME;
    set_msg(-1);
}

static void next_game(void)
{
    ui_dialog(E.g.active ? D_RESIGN : D_NEXT_GAME, 0, 0);
}

static void show_last_move(void)
{
    Game *g = &E.g;
    int i, k, n = 0;
    for (i = g->nh - 1; i >= 0 && g->hist[i].side == g->turn && g->phase != PH_OVER; i--) ;
    if (i < 0) { set_msg(S_NO_MOVES); return; }
    E.lastShown = i + 1;
    E.msg = -1;
    E.msgText[0] = 0;
    for (k = 0; k < g->hist[i].play.n && n < (int)sizeof E.msgText - 12; k++) {
        Step *s = &g->hist[i].play.s[k];
        if (s->to == OFF) n += snprintf(E.msgText + n, sizeof E.msgText - n, "%s%d/off", k ? " " : "", s->from);
        else n += snprintf(E.msgText + n, sizeof E.msgText - n, "%s%d/%d", k ? " " : "", s->from, s->to);
    }
    if (g->hist[i].play.n == 0) E.msg = S_NO_MOVES;
    E.dirty = 1;
}

static void pip_count(void)
{
    Game *g = &E.g;
    const Board *b = E.view < g->nh ? &g->hist[E.view].before : &g->b;
    char text[256], a[16], c[16];
    int o = g->ownerSide;
    snprintf(a, sizeof a, "%d", bd_pips(b, o));
    snprintf(c, sizeof c, "%d", bd_pips(b, 1 - o));
    fmt(text, sizeof text, str(S_PIP_COUNT), player_name(o), a, player_name(1 - o), c);
    ui_dialog(D_PIP_COUNT, 0, text);
}

static void resume_from_view(void)
{
    Game *g = &E.g;
    Turn *t;
    if (E.view >= g->nh) return;
    t = &g->hist[E.view];
    g->b = t->before; g->turn = t->side; g->cube = t->cube; g->cubeOwner = t->cubeOwner;
    g->nh = E.view;
    g->nd = 0;
    g->cur.n = 0;
    g->phase = PH_ROLL;
    g->timer = THINK_MS;
    g->active = 1;
    E.sel = -1;
    set_msg(-1);
}

static void step_view(int delta)
{
    int v = E.view + delta;
    if (E.g.phase == PH_ASK || v < 0 || v > E.g.nh) return;
    E.view = v;
    E.sel = -1;
    E.dirty = 1;
}

static void take_back(void)
{
    Game *g = &E.g;
    if (g->phase != PH_MOVE || !game_is_human(g->turn)) return;
    g->b = g->turnStart;
    memset(g->used, 0, sizeof g->used);
    g->cur.n = 0;
    E.sel = -1;
    set_msg(-1);
}

void game_command(int cmd)
{
    Game *g = &E.g;
    E.dirty = 1;
    switch (cmd) {
    case CMD_BACK:
        if (E.scoreShowing) E.scoreShowing = 0;
        else if (E.display == DT_PROMO) E.display = DT_FRONT;
        break;
    case CMD_CROSS_PROMO: E.display = DT_PROMO; break;
    case CMD_NEXT_GAME: next_game(); break;
    case CMD_PLAY_NEXT_GAME:
        if (g->active) score(1 - g->ownerSide, 1);
        ui_dialog(D_NEXT_GAME, 0, 0);
        break;
    case CMD_RESUME_AFTER_ALL_MOVES: E.view = g->nh; break;
    case CMD_RESUME_FROM_DISPLAYED_POS: resume_from_view(); break;
    case CMD_NEXT_GAME_AFTER_DIALOG: ui_dialog(D_NEXT_GAME, 0, 0); break;
    case CMD_START_NEXT_GAME: new_game(); break;
    case CMD_SHOW_LAST_MOVE: if (E.display == DT_GAME) show_last_move(); break;
    case CMD_SHOW_LEGAL_MOVES_OFF: E.showLegal = 0; break;
    case CMD_SHOW_LEGAL_MOVES_ON: E.showLegal = 1; break;
    case CMD_UNDO_CURRENT_MOVE: take_back(); break;
    case CMD_DOUBLE:
        if (E.display != DT_GAME || !g->doubling || !g->active) break;
        if (!game_is_human(g->turn)) set_msg(S_OPPOSITIONS_TURN);
        else if (g->phase != PH_ROLL) set_msg(S_DICE_USED);
        else if (!may_double(g->turn)) set_msg(S_INVALID_MOVE);
        else {
            char text[256], v[16];
            snprintf(v, sizeof v, "%d", g->cube * 2);
            fmt(text, sizeof text, str(S_PLAYER_DOUBLING), player_name(1 - g->turn), v, 0, 0);
            ui_dialog(D_PLAYER_DOUBLES, g->cube * 2, text);
        }
        break;
    case CMD_SHOW_SCORE: if (E.display == DT_GAME) E.scoreShowing = 1; break;
    case CMD_SHOW_PIP_COUNT: if (E.display == DT_GAME) pip_count(); break;
    case CMD_RESET_SCORE_CARD: memset(E.sc.wins[g->opponent], 0, sizeof E.sc.wins[0]); memset(E.sc.points[g->opponent], 0, sizeof E.sc.points[0]); break;
    case CMD_PLAYER_CONFIRMED_DOUBLE: if (may_double(g->turn) && game_is_human(g->turn)) offer_double(g->turn); break;
    case CMD_ACCEPTS_DOUBLE_ALERT_COMPLETE:
    case CMD_PLAYER_ACCEPTS_DOUBLE: take_double(1); break;
    case CMD_DECLINES_DOUBLE_ALERT_COMPLETE:
    case CMD_PLAYER_DECLINES_DOUBLE: take_double(0); break;
    default: break;
    }
}

void game_tick(int ms)
{
    Game *g = &E.g;
    if (E.display != DT_GAME || !g->active || E.view < g->nh) return;
    if (g->phase == PH_OPENING || g->phase == PH_ASK) return;
    if (g->phase != PH_ROLLING && g->phase != PH_PASS && game_is_human(g->turn)) return;
    g->timer -= ms;
    if (g->phase == PH_ROLLING) E.dirty = 1;     /* the dice tumble */
    if (g->timer > 0) return;
    switch (g->phase) {
    case PH_ROLLING: begin_moves(); break;
    case PH_PASS: g->cur.n = 0; end_turn(); break;
    case PH_ROLL:
        if (may_double(g->turn) && ai_offers_double(&g->b, g->turn, g->opponent)) offer_double(g->turn);
        else roll();
        break;
    case PH_MOVE:
        if (g->cur.n < g->plan.n) {
            Step s = g->plan.s[g->cur.n];
            play_step(s.from, s.to, s.die);
            g->timer = STEP_MS;
        }
        break;
    }
    E.dirty = 1;
}

static void button(int id)
{
    switch (id) {
    case 0:  next_game(); break;                              /* front menu: new game */
    case 1:  E.display = DT_GAME; E.view = E.g.nh; break;     /* the unfinished game */
    case 2:  E.display = DT_PROMO; break;
    case 10: next_game(); break;                              /* button bar */
    case 11: step_view(-1); break;
    case 12: step_view(1); break;
    case 13: take_back(); break;
    case 14: ui_dialog(D_VERSION, 0, 0); break;
    }
    E.dirty = 1;
}

void game_pointer(int type, int x, int y)
{
    int pos = 0, hit = screen_hit(x, y, &pos);
    int down = type == PTR_DOWN, up = type == PTR_UP;
    if (E.display == DT_GAME && (E.g.phase == PH_ASK || E.scoreShowing)) return;
    if (type == PTR_DRAG) {
        if (E.dragging) { E.dragX = x; E.dragY = y; E.dirty = 1; }
        return;
    }
    E.dragX = x; E.dragY = y;
    if (down) { E.pressed = hit == HIT_BUTTON || hit == HIT_LINE ? pos : -1; E.dirty = 1; }
    switch (hit) {
    case HIT_BUTTON:
        if (up && E.pressed == pos) button(pos);
        break;
    case HIT_LINE:
        if (up && E.pressed == pos) ui_market(pos);
        break;
    case HIT_DICE:
        if (up) ask_roll();
        break;
    case HIT_POS:
        tap_pos(pos, down, up);
        break;
    default:
        if (up && E.dragging) { E.dragging = 0; E.sel = -1; }
        break;
    }
    if (up) { E.pressed = -1; E.dirty = 1; }
}

/* Keys: 4 / 6 and the arrows move the cursor through bar, points 24..1 and tray of the side to
   move; 5, Enter and the D-pad centre tap there. */
void game_key(int type, int key)
{
    Game *g = &E.g;
    if (type != KEY_PRESS || E.display != DT_GAME || g->phase == PH_ASK || E.scoreShowing) return;
    if (key == '4' || key == KEY_LEFT_ARROW || key == '6' || key == KEY_RIGHT_ARROW) {
        if (E.cursorShown) E.cursor = (E.cursor + ((key == '6' || key == KEY_RIGHT_ARROW) ? 1 : 25)) % 26;
        E.cursorShown = 1;
        E.dirty = 1;
    } else if (key == '5' || key == KEY_ENTER || key == KEY_DEVICE3) {
        int pos = bd_abs(g->turn < 0 ? 0 : g->turn, E.cursor == 0 ? BAR : 25 - E.cursor);
        E.cursorShown = 1;
        if (g->phase == PH_OPENING || g->phase == PH_ROLL) { ask_roll(); return; }
        E.dragging = 0;
        tap_pos(pos, 1, 0);
        tap_pos(pos, 0, 1);
    }
}

typedef struct { int magic; char names[8][64]; int showLegal, nextDoubling, nextTeam, nextOpp, ownerSide, opponent; Scores sc; } ServerFile;

void game_save(const char *serverFile, const char *sessionFile)
{
    ServerFile s;
    FILE *f;
    int magic = SAVE_MAGIC;
    memset(&s, 0, sizeof s);
    s.magic = SAVE_MAGIC;
    memcpy(s.names, E.names, sizeof s.names);
    s.showLegal = E.showLegal; s.nextDoubling = E.nextDoubling; s.nextTeam = E.nextTeam; s.nextOpp = E.nextOpp;
    s.ownerSide = E.ownerSide; s.opponent = E.opponent; s.sc = E.sc;
    if ((f = fopen(serverFile, "wb"))) { fwrite(&s, sizeof s, 1, f); fclose(f); }
    if ((f = fopen(sessionFile, "wb"))) {
        fwrite(&magic, sizeof magic, 1, f);
        fwrite(&E.g, sizeof E.g, 1, f);
        fclose(f);
    }
}

void game_load(const char *serverFile, const char *sessionFile)
{
    ServerFile s;
    FILE *f;
    int magic = 0;
    if ((f = fopen(serverFile, "rb"))) {
        if (fread(&s, sizeof s, 1, f) == 1 && s.magic == SAVE_MAGIC) {
            memcpy(E.names, s.names, sizeof s.names);
            E.showLegal = s.showLegal; E.nextDoubling = s.nextDoubling; E.nextTeam = s.nextTeam; E.nextOpp = s.nextOpp;
            E.ownerSide = s.ownerSide; E.opponent = s.opponent; E.sc = s.sc;
        }
        fclose(f);
    }
    if ((f = fopen(sessionFile, "rb"))) {
        if (fread(&magic, sizeof magic, 1, f) != 1 || magic != SAVE_MAGIC || fread(&E.g, sizeof E.g, 1, f) != 1)
            memset(&E.g, 0, sizeof E.g);
        fclose(f);
    }
    if (E.g.phase == PH_ASK) { E.g.phase = PH_ROLL; E.g.timer = THINK_MS; }   /* the offer's dialog went with the app */
    E.view = E.g.nh;
}
