package com.bradelia.backgammonii;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

public class KeysTest extends AppCase
{
	/**
	 * Where the test believes the cursor is, starting at 0 (bar); it is never read back from the
	 * view.
	 */
	private int iCursor;

	@Before
	public void start() throws Exception
	{
		iApp.tap(400, 218);                                   // New game
	}

	/** Cursor index: 0 bar, 1..24 the mover's points 24..1, 25 tray. */
	private void cursorTo(int aIndex) throws Exception
	{
		while (iCursor != aIndex)
		{
			boolean right = iCursor < aIndex;
			// Even positions step with the number keys and odd positions with the D-pad, so each
			// press moves one index and both kinds are used.
			iApp.key(right ? (iCursor % 2 == 0 ? KeyEvent.KEYCODE_6 : KeyEvent.KEYCODE_DPAD_RIGHT)
			               : (iCursor % 2 == 0 ? KeyEvent.KEYCODE_4 : KeyEvent.KEYCODE_DPAD_LEFT));
			iCursor += right ? 1 : -1;
		}
	}

	@Test
	public void aTurnPlayedWithKeysAlone() throws Exception
	{
		iApp.startGame(0, 6, 0);
		// This press must leave the cursor on the bar, where iCursor starts.
		iApp.key(KeyEvent.KEYCODE_5);                         // the opening roll, and the cursor shows on the bar
		iApp.waitMillis(400);
		for (int turn = 0; turn < 3; turn++)
		{
			iApp.waitForSide(0);
			if (iApp.diceToPlay().length == 0)
			{
				iApp.key(KeyEvent.KEYCODE_ENTER);
				iApp.waitMillis(400);
			}
			if (playWithKeys() == 0)
			{
				iApp.waitMillis(1500);                        // a roll that cannot be played passes by itself
				continue;
			}
			iApp.waitMillis(100);
			assertTrue("the turn is played out by keys", iApp.sideToMove() != 0 || iApp.diceToPlay().length == 0);
			return;
		}
		throw new AssertionError("no playable roll in three turns");
	}

	/** Tries each piece with each die by cursor keys; returns the steps played. */
	private int playWithKeys() throws Exception
	{
		// A step counts only when the owner's pip count drops; each pips() opens and dismisses a
		// dialog.
		int pips = iApp.pips()[0], played = 0;
		for (int from = 25; from >= 1; from--)
		{
			for (int d : iApp.diceToPlay())
			{
				// Checked before each die because an earlier step may have emptied the point.
				if (!iApp.hasPiece(0, from)) break;
				// Own point p is index 25 - p: point 24 is 1, bar 25 is 0, tray 0 is 25.
				cursorTo(25 - from);
				iApp.key(KeyEvent.KEYCODE_DPAD_CENTER);      // pick up
				cursorTo(25 - Math.max(from - d, 0));
				iApp.key(KeyEvent.KEYCODE_5);                 // put down
				int now = iApp.pips()[0];
				if (now < pips) { played++; pips = now; }
			}
		}
		return played;
	}

	@Test
	public void twoPeopleOnOneDevicePlayAWholeGame() throws Exception
	{
		iApp.startGame(0, 7, 0);
		iApp.tapDice();
		iApp.waitMillis(400);
		iApp.playUntilDialog(true);
		assertNotNull("the game ends", iApp.dialog());
		assertTrue(iApp.dialogText(), iApp.dialogText().matches("(Player|Guest) wins .*"));
	}
}
