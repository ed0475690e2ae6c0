package com.bradelia.backgammonii;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import com.bradelia.backgammonii.stubs.ShadowDisplaySurface;

/** Drives the app as a person would: touches, keys, the options menu and the dialogs; reads the screen. */
class AppDriver
{
	static final int W = 800, H = 480;
	/**
	 * Plain RGB values: near() compares only the low 24 bits, so alpha never matters.
	 */
	static final int HOME = 0xF2EAD8, OPPOSITION = 0x8B1E1E, TURN = 0xF0D020;

	final ActivityController<BackgammonII> iController;
	final BackgammonII iApp;
	final BackgammonView iView;
	final ShadowDisplaySurface iSurface;
	Bitmap iScreen;

	// The board's layout at 800x480, as a person sees it.
	final int iBoardTop = H / 10, iBoardBot = H - H / 8 - H / 16, iMidY = (iBoardTop + iBoardBot) / 2;
	/**
	 * At 800x480: tray 57, bar 40, column (800-57-40)/12 = 58 pixels wide.
	 */
	final int iTrayW = W / 14, iBarW = W / 20, iColW = (W - iTrayW - iBarW) / 12;
	/**
	 * At 800x480: iLeft = (703-696)/2 = 3, bar from x 351, tray from x 739.
	 */
	final int iLeft = (W - iTrayW - iBarW - 12 * iColW) / 2, iBarX = iLeft + 6 * iColW, iTrayX = iBarX + iBarW + 6 * iColW;
	/**
	 * At 800x480: board rows 48..390, middle 219, piece min(34, 56) = 34 pixels.
	 */
	final int iPiece = Math.min((iBoardBot - iBoardTop) / 10, iColW - 2);

	AppDriver() throws InterruptedException
	{
		iController = Robolectric.buildActivity(BackgammonII.class).setup();
		iApp = iController.get();
		iView = iApp.findViewById(R.id.backgammonView);
		iSurface = Shadow.extract(iView);
		iSurface.createSurface(W, H);
		// Settling here gives iScreen a first frame before any test reads it.
		settle();
	}

	void close()
	{
		iSurface.destroySurface();
	}

	/** Lets queued events reach the engine, then runs what it posted to the UI thread. */
	void settle() throws InterruptedException
	{
		// Throws if four frames are not posted within 10 s each or the drawing thread died. The
		// looper is idled after the frames, so dialogs the engine posted exist before the copy is
		// taken.
		iSurface.awaitFrames(4);
		shadowOf(Looper.getMainLooper()).idle();
		// A copy, so later frames never change it and a kept iScreen is a stable "before" picture.
		iScreen = iSurface.screen();
	}

	void waitMillis(int aMillis) throws InterruptedException
	{
		Thread.sleep(aMillis);
		settle();
	}

	private void touch(int aAction, int aX, int aY)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, aAction, aX, aY, 0);
		// Goes straight to the view, not through the activity's touch dispatch.
		iView.onTouchEvent(e);
		// Recycled once the call returns, so the event must not be kept beyond it.
		e.recycle();
	}

	void tap(int aX, int aY) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, aX, aY);
		touch(MotionEvent.ACTION_UP, aX, aY);
		settle();
	}

	void drag(int[] aFrom, int[] aTo) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, aFrom[0], aFrom[1]);
		// One MOVE halfway is all the drag shows between down and up.
		touch(MotionEvent.ACTION_MOVE, (aFrom[0] + aTo[0]) / 2, (aFrom[1] + aTo[1]) / 2);
		touch(MotionEvent.ACTION_UP, aTo[0], aTo[1]);
		settle();
	}

	void key(int aKeyCode) throws InterruptedException
	{
		iView.requestFocusFromTouch();                      // a key press leaves touch mode; the view takes focus
		iApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode));
		iApp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aKeyCode));
		settle();
	}

	/** Picks an options-menu item as the menu offers it. */
	void menu(int aItemId) throws InterruptedException
	{
		shadowOf(iApp).clickMenuItem(aItemId);
		settle();
	}

	AlertDialog dialog()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null both when no dialog was ever shown and when the latest was dismissed; callers read
		// null as "no dialog".
		return d != null && d.isShowing() ? d : null;
	}

	/** The text the engine gave the dialog showing (Robolectric prepares a dialog only once). */
	String dialogText()
	{
		return iView.getDialogText();
	}

	/** Both players' pip counts, owner first, from the pip-count dialog. */
	int[] pips() throws InterruptedException
	{
		menu(BackgammonView.EJniAppCmdShowPipCount);
		// Expects two consecutive lines ending ": N pips", owner first; "." does not cross the
		// newline. Any other text throws with the dialog's text.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(": (\\d+) pips\n.*: (\\d+) pips").matcher(dialogText());
		if (!m.find()) throw new AssertionError(dialogText());
		// Dismissed so later dialog() checks do not take this dialog for a game event.
		dialog().dismiss();
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	void chooseRow(int aRow) throws InterruptedException
	{
		// Rows count from 0.
		shadowOf(dialog()).clickOnItem(aRow);
		settle();
	}

	void press(int aButton) throws InterruptedException
	{
		dialog().getButton(aButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();         // the button's listener runs from the looper
		settle();
	}

	/** From the next-game dialog: colour, opponent (1..7), doubling. */
	void startGame(int aColour, int aOpponent, int aDoubling) throws InterruptedException
	{
		chooseRow(aColour);
		// Opponent 1..7 is list row 0..6.
		chooseRow(aOpponent - 1);
		chooseRow(aDoubling);
	}

	// --- reading the board ---

	/** Screen centre of the k-th piece on a board position in side 0's numbering (25 bar, 0 tray). */
	int[] slot(int aPos, int aSide, int aK)
	{
		// Bar pieces stack outward from the middle, side 0 below and side 1 above, the first a
		// whole piece off the middle. Side 0's first is at (371, 253) at 800x480.
		if (aPos == 25) return new int[] { iBarX + iBarW / 2, aSide == 0 ? iMidY + iPiece * (aK + 1) : iMidY - iPiece * (aK + 1) };
		if (aPos == 0) return new int[] { iTrayX + iTrayW / 2, aSide == 0 ? iBoardBot - iPiece : iBoardTop + iPiece };
		// Points 1..12 run right to left along the bottom, so point 1 is column 11; 13..24 run
		// left to right along the top.
		if (aPos <= 12) return new int[] { col(12 - aPos), iBoardBot - iPiece / 2 - aK * iPiece };
		return new int[] { col(aPos - 13), iBoardTop + iPiece / 2 + aK * iPiece };
	}

	private int col(int aColumn)
	{
		// Columns 6..11 start past the bar. col(9) = 3 + 348 + 40 + 174 + 29 = 594 at 800x480.
		return (aColumn < 6 ? iLeft + aColumn * iColW : iLeft + 6 * iColW + iBarW + (aColumn - 6) * iColW) + iColW / 2;
	}

	/** A side's own position (its point numbers, 25 bar, 0 tray) in side 0's numbering. */
	static int abs(int aSide, int aOwn)
	{
		// Bar and tray keep their numbers for both sides. Side 1's own 6 is 19.
		return aOwn == 0 || aOwn == 25 || aSide == 0 ? aOwn : 25 - aOwn;
	}

	static boolean near(int aColour, int aRgb)
	{
		int d = 0;
		// Sum of the R, G and B differences; under 40 counts as the same colour.
		for (int shift = 0; shift <= 16; shift += 8) d += Math.abs(((aColour >> shift) & 0xFF) - ((aRgb >> shift) & 0xFF));
		return d < 40;
	}

	int pixel(int[] aXY)
	{
		return iScreen.getPixel(aXY[0], aXY[1]);
	}

	boolean hasPiece(int aSide, int aOwn)
	{
		// Only the piece slot nearest the board edge is probed.
		return near(pixel(slot(abs(aSide, aOwn), aSide, 0)), aSide == 0 ? HOME : OPPOSITION);
	}

	int piecesOn(int aSide, int aOwn)
	{
		int n = 0;
		while (n < 5 && near(pixel(slot(abs(aSide, aOwn), aSide, n)), aSide == 0 ? HOME : OPPOSITION)) n++;
		return n;
	}

	/** The side whose name is marked as the one to move, or -1. */
	int sideToMove()
	{
		// Marks beside the left name mean side 0, beside the right name side 1; side 0 wins if
		// both are lit.
		if (near(iScreen.getPixel(6, 6), TURN)) return 0;
		if (near(iScreen.getPixel(W / 2 + 6, 6), TURN)) return 1;
		return -1;
	}

	/** The dice shown that are still to play, read from their pips. */
	int[] diceToPlay()
	{
		int[] out = new int[4];
		int n = 0;
		// Two dice first, then four drawn at 4/5 size; whichever layout yields a die ends the
		// search.
		for (int count : new int[] { 2, 4 })
		{
			int s = count == 4 ? iPiece * 4 / 5 : iPiece, gap = iPiece / 3;
			// The dice are centred on the left edge of column 9, x 565 at 800x480, the same place
			// tapDice touches.
			int x0 = col(9) - iColW / 2 - (count * s + (count - 1) * gap) / 2, y = iMidY - s / 2;
			for (int i = 0; i < count; i++)
			{
				int x = x0 + i * (s + gap), pips = 0;
				// White just inside both edges and not white just outside, so a layout of the
				// wrong size or spacing is skipped.
				if (!white(x + 2, y + s / 2) || white(x - 3, y + s / 2) || !white(x + s - 3, y + s / 2) || white(x + s + 2, y + s / 2)) continue;
				for (int k = 0; k < 9; k++)
				{
					// Pips are read on a 3x3 grid at quarter points; only counts 1..6 are taken as
					// a die.
					if (near(iScreen.getPixel(x + s / 4 + (k % 3) * s / 4, y + s / 4 + (k / 3) * s / 4), 0)) pips++;
				}
				if (pips >= 1 && pips <= 6) out[n++] = pips;
			}
			if (n > 0) break;
		}
		return java.util.Arrays.copyOf(out, n);
	}

	private boolean white(int aX, int aY)
	{
		return near(iScreen.getPixel(aX, aY), 0xFAFAFA);
	}

	boolean boardDiffers(Bitmap aBefore)
	{
		// Board rows only, every second pixel each way; a one-pixel change can go unseen.
		for (int y = iBoardTop; y < iBoardBot; y += 2)
			for (int x = 0; x < W; x += 2)
				if (aBefore.getPixel(x, y) != iScreen.getPixel(x, y)) return true;
		return false;
	}

	/** Tries each of side's pieces with each die to play, by dragging; true once one moved. */
	boolean playOneStepByTouch(int aSide) throws InterruptedException
	{
		int[] dice = diceToPlay();
		// From the bar (25) down, so bar pieces are tried first.
		for (int from = 25; from >= 1; from--)
		{
			if (!hasPiece(aSide, from)) continue;
			for (int d : dice)
			{
				// Any move past point 1 is aimed at the tray.
				int to = Math.max(from - d, 0);
				Bitmap before = iScreen;
				// Dropped on the second slot of the target point, or on the tray.
				drag(slot(abs(aSide, from), aSide, 0), slot(abs(aSide, to), aSide, to == 0 ? 0 : 1));
				// A drag that leaves the board unchanged is taken as refused, and the next die or
				// piece is tried.
				if (boardDiffers(before)) return true;
			}
		}
		return false;
	}

	void tapDice() throws InterruptedException
	{
		tap(col(9) - iColW / 2, iMidY);
	}

	/** Rolls when no dice are shown to play. */
	void rollIfDue() throws InterruptedException
	{
		if (diceToPlay().length == 0)
		{
			tapDice();
			// Gives the roll 400 ms to show before the dice are read.
			waitMillis(400);
		}
	}

	/** Rolls for side and plays its turn by touch; returns when the turn has passed or a dialog shows. */
	void playTurnByTouch(int aSide) throws InterruptedException
	{
		rollIfDue();
		// Stops when the turn passes, a dialog shows or no drag changes the board.
		while (sideToMove() == aSide && dialog() == null && playOneStepByTouch(aSide))
		{
			waitMillis(50);
		}
		waitMillis(100);
	}

	/** Plays side 0 by touch against whatever plays side 1 until a dialog shows. */
	void playUntilDialog(boolean aBothSides) throws InterruptedException
	{
		// Capped at 600 turns without a check; callers assert that a dialog showed.
		for (int turn = 0; turn < 600 && dialog() == null; turn++)
		{
			int side = sideToMove();
			if (side == 0 || (aBothSides && side == 1)) playTurnByTouch(side);
			else waitForSide(0);
		}
	}

	/** Waits until side 0 is to roll (or a dialog shows), playing side 0's turns that come with dice. */
	void waitForOwnerToRoll() throws InterruptedException
	{
		// At most 20 rounds; it returns without a check if the owner never comes to roll.
		for (int i = 0; i < 20 && dialog() == null; i++)
		{
			waitForSide(0);
			if (diceToPlay().length == 0) return;
			playTurnByTouch(0);
		}
	}

	int[] button(int aIndex)
	{
		// Five buttons along the bottom, centred at x 80, 240, 400, 560, 720 and y 450 at 800x480.
		return new int[] { aIndex * W / 5 + W / 10, H - H / 16 };
	}

	/** Waits while the computer (or a passing turn) keeps the other side to move. */
	void waitForSide(int aSide) throws InterruptedException
	{
		// Up to 200 waits of 50 ms plus settling; returns without a check if the side never comes.
		for (int i = 0; i < 200 && sideToMove() != aSide && dialog() == null; i++) waitMillis(50);
	}
}
