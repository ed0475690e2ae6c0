/*
 * Checks the doubling cube through the app driver: the owner doubling the computer, the computer
 * doubling the owner, who takes or drops, and two people doubling and redoubling. The setup taps
 * New game, so each test begins at the next-game dialog, where `startGame(..., 1)` switches
 * doubling on. Each test reads the cube's place from screen pixels through `cubeAt` and checks the
 * text the engine gave each dialog.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;

public class DoublingTest extends AppCase
{
	/**
	 * Matched with `AppDriver.near`, so a pixel counts when its three channels differ from this
	 * colour by under 40 in total.
	 */
	private static final int CUBE = 0xE8D080;

	@Before
	public void start() throws Exception
	{
		iApp.tap(400, 218);                                   // New game
	}

	/** Whether the cube shows on the tray beside the side that owns it (-1 the middle). */
	private boolean cubeAt(int aOwner)
	{
		// At 800x480, `iMidY` is 219 and `iPiece` is 34, so the probe row is 205 for the middle,
		// 239 for side 0 and 171 for side 1, one piece below or above. The column is 739 + 28 - 11
		// = 756, inside the tray.
		int y = iApp.iMidY - iApp.iPiece / 2 + 3 + (aOwner == 0 ? iApp.iPiece : aOwner == 1 ? -iApp.iPiece : 0);
		return AppDriver.near(iApp.iScreen.getPixel(iApp.iTrayX + iApp.iTrayW / 2 - iApp.iPiece / 3, y), CUBE);
	}

	@Test
	public void theOwnerDoublesAndTheComputerTakes() throws Exception
	{
		// Opponent 3 is chosen as dialog row 2 and is the side named Alex in the dialogs; doubling
		// row 1 turns the cube on.
		iApp.startGame(0, 3, 1);
		assertEquals(1, iApp.iView.getPlayingDoubles());
		assertTrue(cubeAt(-1));
		iApp.tapDice();
		iApp.waitMillis(400);
		// The owner may only double before rolling, so this plays on until side 0 has no dice
		// showing.
		iApp.waitForOwnerToRoll();
		iApp.menu(BackgammonView.EJniAppCmdDouble);
		assertEquals("Double Alex to 2?", iApp.dialogText());
		iApp.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alex accepts. The cube is now 2.", iApp.dialogText());
		iApp.press(DialogInterface.BUTTON_NEGATIVE);          // OK
		assertTrue("the cube is the computer's", cubeAt(1));
		iApp.menu(BackgammonView.EJniAppCmdDouble);
		assertNull("the owner may not double a cube he does not hold", iApp.dialog());
	}

	/** Plays the owner's turns until the expert offers a double, starting the next game when one ends. */
	private void playUntilTheComputerDoubles() throws Exception
	{
		// Allows up to five games. Each one starts with the opening roll and plays side 0 by touch
		// until any dialog shows. A dialog that is not a double offer is the game-over dialog,
		// whose negative button leads on to the next game.
		for (int game = 0; game < 5; game++)
		{
			iApp.tapDice();                                   // the opening roll
			iApp.waitMillis(400);
			iApp.playUntilDialog(false);
			if (iApp.dialogText().startsWith("Max doubles to")) return;
			iApp.press(DialogInterface.BUTTON_NEGATIVE);      // game over: the next game
			// Opponent 6 is the side named Max.
			iApp.startGame(0, 6, 1);
		}
		throw new AssertionError("the expert never doubled");
	}

	@Test
	public void theComputerDoublesAndTheOwnerTakesOrDrops() throws Exception
	{
		iApp.startGame(0, 6, 1);
		playUntilTheComputerDoubles();
		assertEquals("Max doubles to 2. Accept?", iApp.dialogText());
		iApp.press(DialogInterface.BUTTON_POSITIVE);          // take
		assertTrue("the cube is the owner's", cubeAt(0));
		// A next-game command during play asks first whether to resign, and here that game is
		// given up with the cube at 2.
		iApp.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		iApp.settle();
		iApp.press(DialogInterface.BUTTON_POSITIVE);          // resign at 2
		iApp.startGame(0, 6, 1);
		playUntilTheComputerDoubles();
		iApp.press(DialogInterface.BUTTON_NEGATIVE);          // drop
		// Dropping a double costs the cube's value before the offer, so the first drop is worth 1
		// point.
		assertEquals("Max wins a single game: 1 points", iApp.dialogText());
	}

	@Test
	public void twoPeopleRedoubleAndDeclineForTheCubesValue() throws Exception
	{
		// Opponent 7 is a second person on the same device, so `sideToMove` alternates between 0
		// and 1 with no computer turns.
		iApp.startGame(0, 7, 1);
		iApp.tapDice();
		iApp.waitMillis(400);
		int first = iApp.sideToMove();
		iApp.playTurnByTouch(first);
		int second = 1 - first;
		assertEquals(second, iApp.sideToMove());
		// The positive press confirms this side's own double, and the dialog that follows asks the
		// other person to accept.
		iApp.menu(BackgammonView.EJniAppCmdDouble);          // the second person doubles
		iApp.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(iApp.dialogText(), iApp.dialogText().endsWith("doubles to 2. Accept?"));
		iApp.press(DialogInterface.BUTTON_POSITIVE);          // the first takes
		assertTrue(cubeAt(first));
		iApp.playTurnByTouch(second);
		iApp.menu(BackgammonView.EJniAppCmdDouble);          // the first redoubles
		iApp.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(iApp.dialogText(), iApp.dialogText().endsWith("doubles to 4. Accept?"));
		iApp.press(DialogInterface.BUTTON_NEGATIVE);          // the second declines
		// The side that declines the redouble to 4 loses the cube's current value, 2.
		assertTrue(iApp.dialogText(), iApp.dialogText().matches("(Player|Guest) wins a single game: 2 points"));
	}
}
