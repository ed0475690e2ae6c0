/* The backgammon engine behind AnimationThread: rules, computer players, game flow and screens. */
#ifndef BG_H
#define BG_H

#include <stdint.h>

/* A board holds each side's pieces counted from that side's own view:
   index 0 borne off, 1..24 its points (1 = deepest in its home), 25 its bar.
   Side 0 is the home team (pieces1), side 1 the opposition team (pieces2).
   Point i of one side is point 25 - i of the other. */
#define OFF 0
#define BAR 25
typedef struct { signed char p[2][26]; } Board;

typedef struct { signed char from, to, die; } Step;
typedef struct { Step s[4]; int n; } Play;

/* rules.c */
void bd_start(Board *b);
int bd_pips(const Board *b, int side);
int bd_abs(int side, int own);
int bd_can_step(const Board *b, int side, int from, int die, int *to);
int bd_apply(Board *b, int side, int from, int to);
int bd_max_steps(const Board *b, int side, const int *dice, int nd);
int bd_step_legal(const Board *b, int side, const int *dice, int nd, int from, int die);
int bd_gen_plays(const Board *b, int side, const int *dice, int nd, Play *out, int max);
int bd_win_kind(const Board *b, int winner);
double bd_win_chance(const Board *b, int side);
int ai_choose(const Board *b, int side, const int *dice, int nd, int level, uint32_t *rng, Play *out);
int ai_offers_double(const Board *b, int side, int level);
int ai_takes_double(const Board *b, int side, int level);
uint32_t rng_next(uint32_t *state);

/* String ids, as AnimationThread.fromJNILoadString numbers them. */
enum {
    S_APP = 0, S_PROMO_HEADER = 1, S_PROMO_FOOTER = 2, S_PROMO_APP1 = 3,
    S_INVALID_MOVE = 17, S_INVALID_PIECE = 18, S_NO_PIECE = 19, S_PIECE_STUCK = 20,
    S_OPPOSITIONS_TURN = 28, S_NAME_HUMAN = 31, S_COMPUTER_1 = 32, S_HUMAN_7 = 38,
    S_NO_MOVES = 40, S_A_DOUBLES_B = 41, S_ACCEPTS = 42, S_DECLINES = 43, S_DICE_USED = 44,
    S_SCORE_WON = 45, S_SCORE_SINGLE = 46, S_SCORE_POINTS = 49, S_REVIEW = 50, S_NEW_GAME = 52,
    S_VERSION = 53, S_UNDO = 59, S_REDO = 61, S_PLAYER_DOUBLING = 64, S_WIN_SINGLE = 65,
    S_UNDO_TURN = 68, S_PIP_COUNT = 69, S_RESUME = 26, S_COUNT = 70
};

/* Dialogs, as AnimationThread.fromJNIDisplayDialog numbers them. */
enum { D_RESIGN, D_GAME_OVER, D_RESUME, D_VERSION, D_NEXT_GAME, D_PLAYER_DOUBLES,
       D_OPPO_DOUBLES, D_ACCEPTS, D_DECLINES, D_PIP_COUNT };

/* Display types. */
enum { DT_FRONT = 0, DT_GAME = 1, DT_PROMO = 5 };

/* App commands, as BackgammonView's EJniAppCmd constants number them. */
enum {
    CMD_BACK = 0, CMD_CROSS_PROMO = 1, CMD_NEXT_GAME = 3, CMD_PLAY_NEXT_GAME = 4,
    CMD_RESUME_AFTER_ALL_MOVES = 6, CMD_RESUME_FROM_DISPLAYED_POS = 7, CMD_NEXT_GAME_AFTER_DIALOG = 8,
    CMD_START_NEXT_GAME = 9, CMD_SHOW_LAST_MOVE = 12, CMD_SHOW_LEGAL_MOVES_OFF = 14,
    CMD_SHOW_LEGAL_MOVES_ON = 15, CMD_UNDO_CURRENT_MOVE = 17, CMD_DOUBLE = 18, CMD_SHOW_SCORE = 19,
    CMD_SHOW_PIP_COUNT = 20, CMD_RESET_SCORE_CARD = 22, CMD_PLAYER_CONFIRMED_DOUBLE = 23,
    CMD_ACCEPTS_DOUBLE_ALERT_COMPLETE = 24, CMD_DECLINES_DOUBLE_ALERT_COMPLETE = 25,
    CMD_PLAYER_ACCEPTS_DOUBLE = 26, CMD_PLAYER_DECLINES_DOUBLE = 27
};

/* Pointer and key event types, as AnimationThread numbers them, and the keys BackgammonView
   hands on that the game reads. */
enum { PTR_DOWN = 0, PTR_UP = 1, PTR_DRAG = 6 };
enum { KEY_PRESS = 0 };
enum { KEY_ENTER = 0x0d, KEY_LEFT_ARROW = 0x1007, KEY_RIGHT_ARROW = 0x1008, KEY_DEVICE3 = 0x103C };

/* Game phases. */
enum { PH_NONE, PH_OPENING, PH_ROLL, PH_ROLLING, PH_MOVE, PH_PASS, PH_ASK, PH_OVER };

#define MAX_HIST 600
typedef struct { Board before; int side, cube, cubeOwner; Play play; } Turn;

typedef struct {
    int active;              /* a game has been started and is not finished */
    int phase, turn;         /* turn: the side to move */
    int dice[4], used[4], nd;
    int cube, cubeOwner, doubling; /* cubeOwner -1 in the middle */
    int ownerSide, opponent; /* player 0 plays ownerSide; the other side is player opponent (1..7) */
    int doubler;             /* side that offered the cube */
    int winner, kind, points;
    int timer;
    Board b, turnStart;
    Play cur;                /* steps played so far this turn */
    Play plan;               /* the computer's play for this turn */
    int nh;
    Turn hist[MAX_HIST];
} Game;

typedef struct {
    int wins[8][2][3];       /* [opponent][0 owner, 1 opponent][single, gammon, backgammon] */
    int points[8][2];
} Scores;

/* game.c: the engine state shared by the entry points */
typedef struct {
    Game g;
    Scores sc;
    char names[8][64];
    int showLegal, nextDoubling, nextTeam, nextOpp, ownerSide, opponent;
    int display, scoreShowing;
    int view;                /* board shown: hist index, or g.nh for the live position */
    int sel, dragging, dragX, dragY, downPos;
    int cursor, cursorShown, pressed;
    int lastShown;           /* show the other side's last move */
    int msg;                 /* string id on the message line, -1 none */
    char msgText[128];
    uint32_t rng;
    int dirty;
} Engine;

extern Engine E;

void game_init(void);
void game_tick(int ms);
void game_command(int cmd);
void game_pointer(int type, int x, int y);
void game_key(int type, int key);
int game_is_human(int side);
int game_remaining(int *rem);
int game_unfinished(void);
const char *player_name(int side);
void game_save(const char *serverFile, const char *sessionFile);
void game_load(const char *serverFile, const char *sessionFile);

/* screen.c */
void screen_resize(int w, int h);
void screen_draw(void);
int screen_hit(int x, int y, int *pos);
enum { HIT_NONE, HIT_BUTTON, HIT_POS, HIT_DICE, HIT_LINE };

/* jni.c: what the engine asks of the Java side */
const char *str(int id);
void ui_dialog(int which, int value, const char *text);
void ui_market(int index);
void ui_text(int font, const char *s, int x, int y, uint32_t rgb, int l, int t, int r, int b);
int ui_text_width(int font, const char *s);
int ui_font_height(int font);
void ui_flush(uint32_t *fb, int w, int h, int readBack);
enum { F_BIG, F_NORMAL, F_SMALL };
void screen_set_bitmap(int id, const int32_t *pixels, int w, int h);
void screen_free(void);
void fmt(char *out, int size, const char *tmpl, const char *a1, const char *a2, const char *a3, const char *a4);

#endif
