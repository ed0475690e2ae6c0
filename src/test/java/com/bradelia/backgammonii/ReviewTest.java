package com.bradelia.backgammonii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest
{
	private AppDriver iApp;

	@Before
	public void start() throws Exception
	{
		iApp = new AppDriver();
		iApp.tap(400, 218);                                   // New game
		iApp.startGame(0, 2, 0);
		iApp.tapDice();
		iApp.waitMillis(400);
		iApp.waitForOwnerToRoll();
	}

	@After
	public void stop()
	{
		iApp.close();
	}

	private void button(int aIndex) throws Exception
	{
		int[] xy = iApp.button(aIndex);
		iApp.tap(xy[0], xy[1]);
	}

	@Test
	public void undoAndRedoStepThroughTheGameAndPlayGoesOnFromThere() throws Exception
	{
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
		iApp.chooseRow(1);                                    // resume after all moves
		assertArrayEquals(c, iApp.pips());
		button(1);
		button(1);
		iApp.tapDice();
		assertEquals("Resume game", org.robolectric.Shadows.shadowOf(iApp.dialog()).getTitle().toString());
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
		iApp.tapDice();
		iApp.waitMillis(400);
		int dice = iApp.diceToPlay().length;
		int[] before = iApp.pips();
		assertTrue(iApp.playOneStepByTouch(0));
		assertTrue(iApp.pips()[0] < before[0]);
		button(3);                                            // take back
		assertArrayEquals(before, iApp.pips());
		assertEquals("the dice are free again", dice, iApp.diceToPlay().length);
	}
}
