/*
 * Exercises options-menu commands in a game between two people, so no computer move lands between
 * steps. It covers legal-move marks, the pip count and last move, the score card and its reset,
 * player names and the version. The board is read by counting pixels near a colour inside the
 * board band, or by comparing a rectangle in two screen copies. Settings are also read back
 * through the view's getters.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppCase
{
	@Before
	public void start() throws Exception
	{
		iApp.tap(400, 218);                                   // New game
		iApp.startGame(0, 7, 0);                              // two people: no computer moves between steps
	}

	/**
	 * Covers every pixel from `iBoardTop` to `iBoardBot` across the full width, so the count
	 * includes marks on any point, the bar or the tray.
	 */
	private int countOnBoard(int aRgb)
	{
		int n = 0;
		for (int y = iApp.iBoardTop; y < iApp.iBoardBot; y++)
			for (int x = 0; x < AppDriver.W; x++)
				if (AppDriver.near(iApp.iScreen.getPixel(x, y), aRgb)) n++;
		return n;
	}

	/**
	 * Compares exact pixel values with no tolerance, unlike `near`. One changed pixel makes the
	 * region differ.
	 */
	private boolean sameRegion(Bitmap aBefore, int aX, int aY, int aW, int aH)
	{
		for (int y = aY; y < aY + aH; y++)
			for (int x = aX; x < aX + aW; x++)
				if (aBefore.getPixel(x, y) != iApp.iScreen.getPixel(x, y)) return false;
		return true;
	}

	/** The opening roll; returns the side that moves first. */
	private int opening() throws Exception
	{
		iApp.tapDice();
		iApp.waitMillis(400);
		return iApp.sideToMove();
	}

	@Test
	public void legalMovesAreMarkedWhileSwitchedOn() throws Exception
	{
		// In the first mover's own numbering, point 8 becomes 17 for side 1 through `abs`.
		int side = opening();
		iApp.menu(BackgammonView.EJniAppCmdShowLegalMoves);
		iApp.chooseRow(1);                                    // Yes
		assertEquals(1, iApp.iView.getShowingLegalMoves());
		int[] eight = iApp.slot(AppDriver.abs(side, 8), side, 0);
		iApp.tap(eight[0], eight[1]);
		// A tap picks the piece up. While legal moves are shown, its destinations are drawn in
		// this green.
		assertTrue("destinations marked", countOnBoard(0x30D030) > 50);
		// A second tap on the same point sets the piece down again, so the later tap picks it up
		// afresh.
		iApp.tap(eight[0], eight[1]);                         // put it back
		iApp.menu(BackgammonView.EJniAppCmdShowLegalMoves);
		iApp.chooseRow(0);                                    // No
		assertEquals(0, iApp.iView.getShowingLegalMoves());
		iApp.tap(eight[0], eight[1]);
		assertEquals(0, countOnBoard(0x30D030));
	}

	@Test
	public void pipCountAndLastMoveShowThePosition() throws Exception
	{
		// Both sides start with the standard 167 pips.
		assertArrayEquals(new int[] { 167, 167 }, iApp.pips());
		int side = opening();
		iApp.playTurnByTouch(side);
		assertTrue(iApp.pips()[side] < 167);
		assertEquals(0, countOnBoard(0xFFE000));
		iApp.menu(BackgammonView.EJniAppCmdShowLastMove);
		assertTrue("the last move is marked", countOnBoard(0xFFE000) > 20);
	}

	@Test
	public void scoreCardResetsAndCloses() throws Exception
	{
		iApp.menu(BackgammonView.EJniAppCmdShowScore);
		assertEquals(1, iApp.iView.getDisplayingScoreCard());
		// A fresh menu prepared while the score card shows holds only two items, ids 22 and 0.
		Menu menu = new RoboMenu(iApp.iApp);
		iApp.iApp.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertTrue(menu.findItem(22) != null && menu.findItem(0) != null);
		// This frame holds the score card before any game has been scored. The rectangle is x 80,
		// y 80, 640 wide by 320 high.
		Bitmap zero = iApp.iScreen;
		int x = AppDriver.W / 10, y = AppDriver.H / 6, w = AppDriver.W * 8 / 10, h = AppDriver.H * 2 / 3;
		assertTrue(iApp.iView.backKeyPressed());
		iApp.settle();
		assertEquals(0, iApp.iView.getDisplayingScoreCard());

		iApp.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		iApp.settle();
		// Resigning scores the game for the opponent, then the next-game dialog follows and is
		// dismissed.
		iApp.press(DialogInterface.BUTTON_POSITIVE);          // resign: the opponent scores
		iApp.dialog().dismiss();
		iApp.menu(BackgammonView.EJniAppCmdShowScore);
		assertFalse("the score counts the resigned game", sameRegion(zero, x, y, w, h));
		iApp.menu(BackgammonView.EJniAppCmdResetScoreCard);
		iApp.press(DialogInterface.BUTTON_POSITIVE);
		// After the reset is confirmed, the card matches the first frame pixel for pixel.
		assertTrue("reset to nothing", sameRegion(zero, x, y, w, h));
		iApp.menu(BackgammonView.EJniAppCmdBack);
		assertEquals(0, iApp.iView.getDisplayingScoreCard());
	}

	@Test
	public void playerNamesAndVersion() throws Exception
	{
		Bitmap before = iApp.iScreen;
		iApp.menu(BackgammonView.EJniAppCmdPlayerName);
		// Lists eight names, so row 7 is the last one, Guest.
		CharSequence[] names = shadowOf(iApp.dialog()).getItems();
		assertEquals("[Player, Ben, Nina, Alex, Irene, Diana, Max, Guest]", java.util.Arrays.toString(names));
		iApp.chooseRow(7);
		EditText edit = iApp.dialog().findViewById(R.id.playername_edit);
		assertEquals("Guest", edit.getText().toString());
		edit.setText("Zed");
		iApp.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Zed", iApp.iView.getPlayerName(7));
		// Compares the right half of the top strip, x 400 to 799 and y 0 to 47, where side 1's
		// name is drawn.
		assertFalse("the board shows the new name", sameRegion(before, AppDriver.W / 2, 0, AppDriver.W / 2, AppDriver.H / 10));

		iApp.menu(BackgammonView.EJniAppCmdVersionDetails);
		assertEquals("Version 4.0.2", shadowOf(iApp.dialog()).getMessage().toString());
		iApp.press(DialogInterface.BUTTON_NEGATIVE);
		// The fifth bottom button is centred at (720, 450).
		int[] version = iApp.button(4);
		iApp.tap(version[0], version[1]);
		assertEquals("the engine's button opens the same dialog", "Version 4.0.2", shadowOf(iApp.dialog()).getMessage().toString());
	}
}
