/* Screens: layout for any size, drawing into the frame, and what a touch lands on. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "bg.h"

/* Bitmap ids, as AnimationThread.fromJNILoadBitmap numbers them. */
enum {
    B_BUTTON = 1, B_PROMO_BG = 2, B_ICON_MASK = 5, B_ICON = 6, B_STAR = 9, B_MENU_BG = 10,
    B_BAR_MASK = 19, B_BAR_UP = 20, B_BAR_DOWN = 21, B_POINT1 = 25, B_POINT2 = 26, B_BOARD = 27,
    B_CUBE_MASK = 34, B_CUBE = 35, B_DICE_MASK = 38, B_DICE = 39, B_ROLL_MASK = 44, B_ROLL = 45,
    B_CURSOR_MASK = 52, B_CURSOR = 53, B_MINI_MASK = 60, B_PIECE_MASK = 90, B_NBITMAPS = 96
};
#define MINI(side) (61 + 2 * (side))     /* 61, 63, 65: home, opposition, picked */
#define PIECE(side) (91 + 2 * (side))    /* 91, 93, 95 */

typedef struct { int w, h; uint32_t *pix; } Bitmap;
static Bitmap bm[B_NBITMAPS];

static int W, H;
static uint32_t *fb;
static int infoH, boardTop, boardBot, midY, msgTop, barTop, bx0, cw, barX, barW, trayX, trayW, ps;

#define WHITE 0xFFFFFF
#define DARK 0x101828

void screen_set_bitmap(int id, const int32_t *pixels, int w, int h)
{
    if (id <= 0 || id >= B_NBITMAPS) return;
    free(bm[id].pix);
    bm[id].pix = malloc(sizeof(uint32_t) * w * h);
    memcpy(bm[id].pix, pixels, sizeof(uint32_t) * w * h);
    bm[id].w = w; bm[id].h = h;
}

void screen_free(void)
{
    int i;
    for (i = 0; i < B_NBITMAPS; i++) free(bm[i].pix);
    memset(bm, 0, sizeof bm);
    free(fb);
    fb = 0;
    W = H = 0;
}

void screen_resize(int w, int h)
{
    free(fb);
    fb = calloc((size_t)w * h, sizeof(uint32_t));
    W = w; H = h;
    infoH = h / 10;
    msgTop = h - h / 8 - h / 16;
    barTop = h - h / 8;
    boardTop = infoH;
    boardBot = msgTop;
    midY = (boardTop + boardBot) / 2;
    trayW = w / 14;
    barW = w / 20;
    cw = (w - trayW - barW) / 12;
    bx0 = (w - trayW - barW - 12 * cw) / 2;
    barX = bx0 + 6 * cw;
    trayX = barX + barW + 6 * cw;
    ps = (boardBot - boardTop) / 2 / 5;
    if (ps > cw - 2) ps = cw - 2;
    E.dirty = 1;
}

/* --- drawing primitives --- */

static void fill(int x, int y, int w, int h, uint32_t rgb)
{
    int i, j;
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    if (x + w > W) w = W - x;
    if (y + h > H) h = H - y;
    for (j = 0; j < h; j++) for (i = 0; i < w; i++) fb[(y + j) * W + x + i] = 0xFF000000 | rgb;
}

static void shade(int x, int y, int w, int h)
{
    int i, j;
    for (j = y; j < y + h; j++) for (i = x; i < x + w; i++)
        if (i >= 0 && j >= 0 && i < W && j < H) fb[j * W + i] = 0xFF000000 | ((fb[j * W + i] >> 1) & 0x7F7F7F);
}

static void disc(int cx, int cy, int r, uint32_t rgb)
{
    int i, j;
    for (j = -r; j <= r; j++) for (i = -r; i <= r; i++)
        if (i * i + j * j <= r * r && cx + i >= 0 && cy + j >= 0 && cx + i < W && cy + j < H)
            fb[(cy + j) * W + cx + i] = 0xFF000000 | rgb;
}

/* Scales bitmap id into the rectangle; a mask (white where drawn) or the bitmap's alpha cuts it out. */
static void blit(int id, int mask, int x, int y, int w, int h, int flip)
{
    Bitmap *b = &bm[id], *m = mask ? &bm[mask] : 0;
    int i, j;
    if (!b->pix || w <= 0 || h <= 0) { fill(x, y, w, h, 0x808080); return; }
    if (m && (!m->pix || m->w != b->w || m->h != b->h)) m = 0;
    for (j = 0; j < h; j++) {
        int sy = (flip ? h - 1 - j : j) * b->h / h, dy = y + j;
        if (dy < 0 || dy >= H) continue;
        for (i = 0; i < w; i++) {
            int sx = i * b->w / w, dx = x + i;
            uint32_t c;
            if (dx < 0 || dx >= W) continue;
            c = b->pix[sy * b->w + sx];
            if ((c >> 24) < 128) continue;
            if (m && ((m->pix[sy * m->w + sx] >> 8) & 0xFF) < 128) continue;
            fb[dy * W + dx] = c | 0xFF000000;
        }
    }
}

static void text_centre(int font, const char *s, int cx, int y, uint32_t rgb)
{
    int tw = ui_text_width(font, s);
    ui_text(font, s, cx - tw / 2, y, rgb, 0, y, W, y + ui_font_height(font));
}

static void button_box(int x, int y, int w, int h, const char *word, int pressed, int bitmapUp)
{
    int font = ui_text_width(F_NORMAL, word) < w - 4 ? F_NORMAL : F_SMALL, fh = ui_font_height(font);
    if (pressed) blit(B_BAR_DOWN, B_BAR_MASK, x, y, w, h, 0);
    else blit(bitmapUp, bitmapUp == B_BAR_UP ? B_BAR_MASK : 0, x, y, w, h, 0);
    ui_text(font, word, x + (w - ui_text_width(font, word)) / 2, y + (h - fh) / 2, WHITE, x, y, x + w, y + h);
}

/* --- front menu and cross-promo --- */

static int menu_buttons(int *ids)
{
    int n = 0;
    ids[n++] = 0;
    if (game_unfinished()) ids[n++] = 1;
    ids[n++] = 2;
    return n;
}

static void menu_rect(int k, int *x, int *y, int *w, int *h)
{
    *w = W / 2; *h = H / 9;
    *x = (W - *w) / 2;
    *y = H * 2 / 5 + k * (*h + H / 20);
}

static void draw_front(void)
{
    int ids[3], n = menu_buttons(ids), k, x, y, w, h, is = H / 8;
    static const int words[3] = { S_NEW_GAME, S_RESUME, S_PROMO_HEADER };
    blit(B_MENU_BG, 0, 0, 0, W, H, 0);
    blit(B_ICON, B_ICON_MASK, (W - is) / 2, H / 20, is, is, 0);
    text_centre(F_BIG, str(S_APP), W / 2, H / 20 + is + H / 40, WHITE);
    for (k = 0; k < n; k++) {
        menu_rect(k, &x, &y, &w, &h);
        button_box(x, y, w, h, str(words[ids[k]]), E.pressed == ids[k], B_BUTTON);
    }
}

static void line_rect(int k, int *y, int *h)
{
    *h = (H - H / 5 - H / 8) / 9;
    *y = H / 5 + k * *h;
}

static void draw_promo(void)
{
    int k, y, h;
    blit(B_PROMO_BG, 0, 0, 0, W, H, 0);
    text_centre(F_BIG, str(S_PROMO_HEADER), W / 2, H / 20, WHITE);
    for (k = 0; k < 9; k++) {
        line_rect(k, &y, &h);
        if (E.pressed == k) fill(W / 10, y, W * 8 / 10, h - 2, 0xB05A10);
        else if (k % 2 == 0) fill(W / 10, y, W * 8 / 10, h - 2, 0x2A3A5A);
        text_centre(F_NORMAL, str(S_PROMO_APP1 + k), W / 2, y + (h - ui_font_height(F_NORMAL)) / 2, WHITE);
    }
    text_centre(F_SMALL, str(S_PROMO_FOOTER), W / 2, H - H / 12, 0xD0D0D0);
}

/* --- game board --- */

static int col_x(int c)
{
    return c < 6 ? bx0 + c * cw : bx0 + 6 * cw + barW + (c - 6) * cw;
}

/* Centre of the k-th piece on position pos (side 0's numbering; 25 bar, 0 tray) for side. */
static void slot(int pos, int side, int k, int *cx, int *cy)
{
    if (pos == BAR) {
        *cx = barX + barW / 2;
        *cy = side == 0 ? midY + ps * k + ps : midY - ps * k - ps;
    } else if (pos == OFF) {
        *cx = trayX + trayW / 2;
        *cy = side == 0 ? boardBot - ps / 8 - k * ps / 4 : boardTop + ps / 8 + k * ps / 4;
    } else if (pos <= 12) {
        *cx = col_x(12 - pos) + cw / 2;
        *cy = boardBot - ps / 2 - k * ps;
    } else {
        *cx = col_x(pos - 13) + cw / 2;
        *cy = boardTop + ps / 2 + k * ps;
    }
}

static void draw_piece(int side, int cx, int cy)
{
    blit(PIECE(side), PIECE(side) - 1, cx - ps / 2, cy - ps / 2, ps, ps, 0);
}

static void draw_pos_pieces(const Board *b, int side, int own, int lift)
{
    int pos = bd_abs(side, own), n = b->p[side][own] - lift, k, cx, cy;
    char num[8];
    for (k = 0; k < n; k++) {
        if (own == OFF) {
            slot(OFF, side, k, &cx, &cy);
            fill(cx - ps / 2, cy - ps / 8, ps, ps / 4 - 1, side == 0 ? 0xF2EAD8 : 0x8B1E1E);
            continue;
        }
        if (k >= 5) break;
        slot(pos, side, k, &cx, &cy);
        draw_piece(side, cx, cy);
    }
    if (own != OFF && n > 5) {
        slot(pos, side, 4, &cx, &cy);
        snprintf(num, sizeof num, "%d", n);
        text_centre(F_SMALL, num, cx, cy - ui_font_height(F_SMALL) / 2, side == 0 ? 0x000000 : WHITE);
    }
}

static void draw_die(int x, int y, int s, int v, int rolling)
{
    static const char pips[7][9] = { {0}, {0,0,0,0,1,0,0,0,0}, {1,0,0,0,0,0,0,0,1}, {1,0,0,0,1,0,0,0,1},
        {1,0,1,0,0,0,1,0,1}, {1,0,1,0,1,0,1,0,1}, {1,0,1,1,0,1,1,0,1} };
    int i;
    blit(rolling ? B_ROLL : B_DICE, rolling ? B_ROLL_MASK : B_DICE_MASK, x, y, s, s, 0);
    for (i = 0; i < 9 && v >= 1 && v <= 6; i++)
        if (pips[v][i]) disc(x + s / 4 + (i % 3) * s / 4, y + s / 4 + (i / 3) * s / 4, s / 11 + 1, 0x000000);
}

static void dice_rect(int *x, int *y, int *w, int *h)
{
    *x = col_x(6); *w = 6 * cw;
    *y = midY - ps; *h = 2 * ps;
}

static void draw_dice(void)
{
    Game *g = &E.g;
    int i, n, s = ps, gap = ps / 3, x0, cx = col_x(9);
    if (E.view < g->nh) return;
    if (g->phase == PH_OPENING || (g->phase == PH_ROLL && game_is_human(g->turn))) {
        draw_die(cx - s - gap / 2, midY - s / 2, s, 0, 1);
        draw_die(cx + gap / 2, midY - s / 2, s, 0, 1);
        return;
    }
    if (g->nd == 0 || g->phase == PH_ROLL || g->phase == PH_OVER) return;
    n = g->nd;
    if (n == 4) s = ps * 4 / 5;
    x0 = cx - (n * s + (n - 1) * gap) / 2;
    for (i = 0; i < n; i++) {
        int v = g->phase == PH_ROLLING ? 1 + (int)(rng_next(&E.rng) % 6) : g->dice[i];
        draw_die(x0 + i * (s + gap), midY - s / 2, s, v, g->phase == PH_ROLLING);
        if (g->used[i] && g->phase != PH_ROLLING) shade(x0 + i * (s + gap), midY - s / 2, s, s);
    }
}

static void draw_cube(void)
{
    Game *g = &E.g;
    int cube = E.view < g->nh ? g->hist[E.view].cube : g->cube;
    int owner = E.view < g->nh ? g->hist[E.view].cubeOwner : g->cubeOwner;
    int s = ps, x = trayX + (trayW - s) / 2, y = midY - s / 2;
    char v[8];
    if (!g->doubling) return;
    if (owner == 0) y += s;
    if (owner == 1) y -= s;
    blit(B_CUBE, B_CUBE_MASK, x, y, s, s, 0);
    snprintf(v, sizeof v, "%d", cube);
    text_centre(F_NORMAL, v, x + s / 2, y + (s - ui_font_height(F_NORMAL)) / 2, 0x000000);
}

static void draw_info(void)
{
    Game *g = &E.g;
    int side, fh = ui_font_height(F_NORMAL), is = infoH * 3 / 5;
    fill(0, 0, W, infoH, DARK);
    for (side = 0; side < 2; side++) {
        int x = side == 0 ? 0 : W / 2;
        int toMove = E.view < g->nh ? g->hist[E.view].side == side : g->active && g->turn == side && g->phase != PH_OPENING;
        if (toMove) fill(x + 2, 2, W / 2 - 4, infoH - 4, 0xF0D020);
        blit(MINI(side), MINI(side) - 1, x + is / 2, (infoH - is) / 2, is, is, 0);
        ui_text(F_NORMAL, player_name(side), x + is * 2, (infoH - fh) / 2, toMove ? 0x000000 : WHITE,
                x, 0, x + W / 2, infoH);
    }
}

static void draw_marks(const Board *b)
{
    Game *g = &E.g;
    int cx, cy, k, rem[4], nr, d, to, i;
    if (E.lastShown > 0 && E.lastShown <= g->nh) {
        Turn *t = &g->hist[E.lastShown - 1];
        for (k = 0; k < t->play.n; k++) {
            int ends[2] = { t->play.s[k].from, t->play.s[k].to }, e;
            for (e = 0; e < 2; e++) {
                int pos = bd_abs(t->side, ends[e]);
                slot(pos, t->side, 0, &cx, &cy);
                blit(B_STAR, 0, cx - ps / 4, cy - ps / 4, ps / 2, ps / 2, 0);
            }
        }
    }
    if (!E.showLegal || E.sel < 0 || g->phase != PH_MOVE || E.view < g->nh) return;
    nr = game_remaining(rem);
    for (d = 1; d <= 6; d++) {
        for (i = 0; i < nr && rem[i] != d; i++) ;
        if (i == nr || !bd_can_step(b, g->turn, E.sel, d, &to) || !bd_step_legal(b, g->turn, rem, nr, E.sel, d)) continue;
        k = to == OFF ? b->p[g->turn][OFF] : b->p[1 - g->turn][25 - to] == 1 ? 0 : b->p[g->turn][to];
        slot(bd_abs(g->turn, to), g->turn, k > 4 ? 4 : k, &cx, &cy);
        blit(MINI(2), MINI(2) - 1, cx - ps / 3, cy - ps / 3, ps * 2 / 3, ps * 2 / 3, 0);
    }
}

static void draw_board(void)
{
    Game *g = &E.g;
    const Board *b = E.view < g->nh ? &g->hist[E.view].before : &g->b;
    int c, side, own, cx, cy, tri = (boardBot - boardTop) * 2 / 5;
    blit(B_BOARD, 0, 0, boardTop, W, boardBot - boardTop, 0);
    fill(barX, boardTop, barW, boardBot - boardTop, 0x4A2A10);
    fill(trayX, boardTop, trayW, boardBot - boardTop, 0x3A2410);
    fill(trayX, midY - 1, trayW, 2, 0x000000);
    for (c = 0; c < 12; c++) {
        blit(c % 2 ? B_POINT2 : B_POINT1, 0, col_x(c), boardBot - tri, cw, tri, 0);
        blit(c % 2 ? B_POINT1 : B_POINT2, 0, col_x(c), boardTop, cw, tri, 1);
    }
    for (side = 0; side < 2; side++)
        for (own = 0; own <= 25; own++) {
            int lift = E.sel == own && side == g->turn && E.view == g->nh && g->phase == PH_MOVE ? 1 : 0;
            draw_pos_pieces(b, side, own, lift);
            if (lift && !E.dragging) {
                int pos = bd_abs(side, own), k = b->p[side][own] - 1;
                slot(pos, side, k > 4 ? 4 : k, &cx, &cy);
                blit(PIECE(2), PIECE(2) - 1, cx - ps / 2, cy - ps / 2, ps, ps, 0);
            }
        }
    draw_marks(b);
    if (E.cursorShown && g->active) {
        int side0 = g->turn < 0 ? 0 : g->turn, own0 = E.cursor == 0 ? BAR : 25 - E.cursor;
        int pos = bd_abs(side0, own0);
        slot(pos, side0, 0, &cx, &cy);
        blit(B_CURSOR, B_CURSOR_MASK, cx - ps / 3, cy - ps / 3, ps * 2 / 3, ps * 2 / 3, 0);
    }
    draw_dice();
    draw_cube();
    if (E.sel >= 0 && E.dragging && E.view == g->nh)
        blit(PIECE(2), PIECE(2) - 1, E.dragX - ps / 2, E.dragY - ps / 2, ps, ps, 0);
}

static void draw_message(void)
{
    Game *g = &E.g;
    char line[160];
    fill(0, msgTop, W, barTop - msgTop, DARK);
    line[0] = 0;
    if (E.view < g->nh) snprintf(line, sizeof line, "%s %d / %d", str(S_REVIEW), E.view + 1, g->nh);
    else if (E.msgText[0]) snprintf(line, sizeof line, "%s", E.msgText);
    else if (E.msg >= 0) snprintf(line, sizeof line, "%s", str(E.msg));
    if (line[0]) text_centre(F_NORMAL, line, W / 2, msgTop + (barTop - msgTop - ui_font_height(F_NORMAL)) / 2, WHITE);
}

static void bar_rect(int k, int *x, int *y, int *w, int *h)
{
    int bw = W / 5;
    *x = k * bw + 2; *w = bw - 4;
    *y = barTop + 2; *h = H - barTop - 4;
}

static void draw_buttons(void)
{
    static const int words[5] = { S_NEW_GAME, S_UNDO, S_REDO, S_UNDO_TURN, S_VERSION };
    int k, x, y, w, h;
    fill(0, barTop, W, H - barTop, DARK);
    for (k = 0; k < 5; k++) {
        bar_rect(k, &x, &y, &w, &h);
        button_box(x, y, w, h, str(words[k]), E.pressed == 10 + k, B_BAR_UP);
    }
}

static void draw_score(void)
{
    static const int cols[4] = { S_SCORE_SINGLE, S_SCORE_SINGLE + 1, S_SCORE_SINGLE + 2, S_SCORE_POINTS };
    int x = W / 10, y = H / 6, w = W * 8 / 10, h = H * 2 / 3, fh = ui_font_height(F_NORMAL), r, c;
    int opp = E.g.opponent, colW = w / 6, nameW = w - 4 * colW;
    char v[16];
    fill(x - 3, y - 3, w + 6, h + 6, 0xF0D020);
    fill(x, y, w, h, 0x202840);
    text_centre(F_BIG, str(S_SCORE_WON), W / 2, y + fh / 2, WHITE);
    for (c = 0; c < 4; c++) text_centre(F_SMALL, str(cols[c]), x + nameW + c * colW + colW / 2, y + h / 3, 0xD0D0D0);
    for (r = 0; r < 2; r++) {
        int ry = y + h / 3 + (r + 1) * fh * 2;
        ui_text(F_NORMAL, E.names[r == 0 ? 0 : opp], x + fh, ry, WHITE, x, ry, x + nameW, ry + fh);
        for (c = 0; c < 4; c++) {
            snprintf(v, sizeof v, "%d", c < 3 ? E.sc.wins[opp][r][c] : E.sc.points[opp][r]);
            text_centre(F_NORMAL, v, x + nameW + c * colW + colW / 2, ry, WHITE);
        }
    }
}

void screen_draw(void)
{
    if (!fb) return;
    if (E.display == DT_FRONT) draw_front();
    else if (E.display == DT_PROMO) draw_promo();
    else {
        draw_info();
        draw_board();
        draw_message();
        draw_buttons();
        if (E.scoreShowing) {
            ui_flush(fb, W, H, 1);
            shade(0, 0, W, H);
            draw_score();
        }
    }
    ui_flush(fb, W, H, 0);
}

static int in(int px, int py, int x, int y, int w, int h)
{
    return px >= x && py >= y && px < x + w && py < y + h;
}

/* What (x, y) lands on; pos gets the button, line or board position (side 0's numbering). */
int screen_hit(int px, int py, int *pos)
{
    int k, x, y, w, h, c;
    if (!fb) return HIT_NONE;
    if (E.display == DT_FRONT) {
        int ids[3], n = menu_buttons(ids);
        for (k = 0; k < n; k++) {
            menu_rect(k, &x, &y, &w, &h);
            if (in(px, py, x, y, w, h)) { *pos = ids[k]; return HIT_BUTTON; }
        }
        return HIT_NONE;
    }
    if (E.display == DT_PROMO) {
        for (k = 0; k < 9; k++) {
            line_rect(k, &y, &h);
            if (in(px, py, W / 10, y, W * 8 / 10, h)) { *pos = k; return HIT_LINE; }
        }
        return HIT_NONE;
    }
    for (k = 0; k < 5; k++) {
        bar_rect(k, &x, &y, &w, &h);
        if (in(px, py, x, y, w, h)) { *pos = 10 + k; return HIT_BUTTON; }
    }
    dice_rect(&x, &y, &w, &h);   /* covers top pieces: a tap there asks for a roll only while one is due or in review */
    if ((E.g.phase == PH_OPENING || E.g.phase == PH_ROLL || E.view < E.g.nh) && in(px, py, x, y, w, h)) return HIT_DICE;
    if (py < boardTop || py >= boardBot) return HIT_NONE;
    if (in(px, py, barX, boardTop, barW, boardBot - boardTop)) { *pos = BAR; return HIT_POS; }
    if (px >= trayX && px < trayX + trayW) { *pos = OFF; return HIT_POS; }
    for (c = 0; c < 12; c++)
        if (px >= col_x(c) && px < col_x(c) + cw) {
            *pos = py >= midY ? 12 - c : 13 + c;
            return HIT_POS;
        }
    return HIT_NONE;
}
