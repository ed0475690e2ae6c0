/*
 * Plays against the computer by touch. It covers a whole game up to the game-over dialog, lifting
 * the top piece of a five-piece point, and resigning. The setup taps New game, so each test begins
 * at the next-game dialog.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class GameTest extends AppCase
{
	@Before
	public void start() throws Exception
	{
		iApp.tap(400, 218);                                   // New game
	}

	private String title()
	{
		return shadowOf(iApp.dialog()).getTitle().toString();
	}

	@Test
	public void wholeGameByTouchAgainstTheComputerThenTheNextGame() throws Exception
	{
		iApp.startGame(0, 1, 0);
		iApp.tapDice();                                       // the opening roll
		iApp.waitMillis(400);
		iApp.playUntilDialog(false);
		assertNotNull("the game ends", iApp.dialog());
		assertEquals("Game over", title());
		// Opponent 1 is named Ben, and any of the three kinds of win, worth 1 to 3 points, is
		// accepted.
		assertTrue(iApp.dialogText(), iApp.dialogText().matches("(Player|Ben) wins a (single game|gammon|backgammon): [123] points"));
		// The game-over dialog's negative button leads straight to the next-game dialog.
		iApp.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Choose your colour", title());
	}

	@Test
	public void theTopPieceOfAFullPointBesideTheDiceIsPickedUp() throws Exception
	{
		iApp.startGame(0, 1, 0);
		iApp.tapDice();                                       // the opening roll
		iApp.waitMillis(400);
		iApp.waitForSide(0);
		iApp.rollIfDue();
		assertEquals(5, iApp.piecesOn(0, 6));
		// At 800x480 the fifth piece sits at y = 390 - 17 - 4 * 34 = 237, near the middle row of
		// 219.
		int[] top = iApp.slot(6, 0, 4);                       // level with the dice, inside their tap area
		iApp.tap(top[0], top[1]);
		assertEquals("the top piece is lifted", 4, iApp.piecesOn(0, 6));
	}

	@Test
	public void resignAsksFirstAndGivesTheOpponentTheGame() throws Exception
	{
		iApp.startGame(0, 6, 0);
		// A next-game command during play raises the resign question first.
		iApp.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		iApp.settle();
		assertEquals("Resign game", title());
		iApp.press(DialogInterface.BUTTON_NEGATIVE);          // No: the game goes on
		assertEquals(BackgammonView.EDisplayTypeGamePlay, iApp.iView.getCurrentDisplayType());
		iApp.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		iApp.settle();
		iApp.press(DialogInterface.BUTTON_POSITIVE);          // Yes
		assertEquals("Choose your colour", title());
		iApp.dialog().dismiss();
		// Once the game has been resigned, the same command goes straight to the colour choice
		// without asking again.
		iApp.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		iApp.settle();
		assertEquals("the resigned game is over", "Choose your colour", title());
	}
}
