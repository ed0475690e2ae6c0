/*
 * Moves back and forward through a game's history with the on-screen buttons and checks each
 * position by its pip counts. Undo is button 1, redo is button 2 and take back is button 3.
 * Tapping the dice while stepped back asks where play should resume.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ReviewTest extends AppCase
{
	@Before
	public void start() throws Exception
	{
		iApp.tap(400, 218);                                   // New game
	}

	/**
	 * Button i is centred at x = i * 160 + 80 and y = 450, so button 1 is at (240, 450).
	 */
	private void button(int aIndex) throws Exception
	{
		int[] xy = iApp.button(aIndex);
		iApp.tap(xy[0], xy[1]);
	}

	@Test
	public void undoAndRedoStepThroughTheGameAndPlayGoesOnFromThere() throws Exception
	{
		// Opponent 2 is a computer, so each owner turn brings a reply.
		iApp.startGame(0, 2, 0);
		iApp.tapDice();
		iApp.waitMillis(400);
		iApp.waitForOwnerToRoll();
		// Records pips before the owner's turn in a, after it in b, and after the computer's reply
		// in c.
		int[] a = iApp.pips();
		iApp.playTurnByTouch(0);
		int[] b = iApp.pips();
		iApp.waitForOwnerToRoll();
		int[] c = iApp.pips();
		button(1);                                            // undo
		assertArrayEquals(b, iApp.pips());
		button(1);
		assertArrayEquals(a, iApp.pips());
		button(2);                                            // redo
		assertArrayEquals(b, iApp.pips());
		iApp.tapDice();
		// Row 1 resumes from the latest position, so the pips return to c.
		iApp.chooseRow(1);                                    // resume after all moves
		assertArrayEquals(c, iApp.pips());
		button(1);
		button(1);
		iApp.tapDice();
		assertEquals("Resume game", org.robolectric.Shadows.shadowOf(iApp.dialog()).getTitle().toString());
		// Row 0 resumes from the position shown, two steps back at a, with the owner to roll.
		iApp.chooseRow(0);                                    // from the displayed position
		assertArrayEquals(a, iApp.pips());
		assertEquals(0, iApp.sideToMove());
		iApp.tapDice();
		iApp.waitMillis(400);
		assertTrue("the owner rolls there", iApp.diceToPlay().length >= 2);
	}

	@Test
	public void takeBackReturnsThisTurnsMoves() throws Exception
	{
		iApp.startGame(0, 7, 0);
		iApp.tapDice();                                       // the opening: two steps to play, whoever starts
		iApp.waitMillis(400);
		// The dice still to play are counted now, because take back must make the same number free
		// again.
		int side = iApp.sideToMove(), dice = iApp.diceToPlay().length;
		int[] before = iApp.pips();
		assertTrue(iApp.playOneStepByTouch(side));
		assertTrue(iApp.pips()[side] < before[side]);
		button(3);                                            // take back
		assertArrayEquals(before, iApp.pips());
		assertEquals("the dice are free again", dice, iApp.diceToPlay().length);
	}
}
