/*
 * Restarts the app in the middle of a turn and checks that the game, the names, the legal-move
 * setting, the pips and the score all come back. It builds its own drivers rather than extending
 * `AppCase`, because two drivers run one after the other in a single test.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistTest
{
	@Test
	public void theGameNamesSettingsAndScoreSurviveARestart() throws Exception
	{
		AppDriver app = new AppDriver();
		app.tap(400, 218);                                    // New game
		// Colour 1 against a second person. The resignation that follows gives that person a score
		// to carry over.
		app.startGame(1, 7, 0);
		app.iView.handleCommand(BackgammonView.EJniAppCmdNextGame);
		app.settle();
		app.press(DialogInterface.BUTTON_POSITIVE);           // resign: the guest scores
		app.startGame(0, 7, 0);
		app.menu(BackgammonView.EJniAppCmdPlayerName);
		// Row 0 is the owner's name, which is then replaced with Ann.
		app.chooseRow(0);
		((EditText)app.dialog().findViewById(R.id.playername_edit)).setText("Ann");
		app.press(DialogInterface.BUTTON_POSITIVE);
		app.menu(BackgammonView.EJniAppCmdShowLegalMoves);
		app.chooseRow(1);                                     // show legal moves
		app.tapDice();                                        // the opening roll
		app.waitMillis(400);
		// A single step leaves the turn unfinished, so the saved state holds dice that are partly
		// played.
		assertTrue(app.playOneStepByTouch(app.sideToMove())); // in the middle of a turn
		int[] pips = app.pips();
		// Copies of the board and of the score card, compared after the restart.
		Bitmap board = app.iScreen;
		app.menu(BackgammonView.EJniAppCmdShowScore);
		Bitmap score = app.iScreen;
		app.menu(BackgammonView.EJniAppCmdBack);
		// Destroys the surface before the second driver builds a new activity.
		app.close();

		app = new AppDriver();
		assertEquals(BackgammonView.EDisplayTypeFrontMenu, app.iView.getCurrentDisplayType());
		// From the front menu, y = 295 selects the unfinished game instead of a new one.
		app.tap(400, 295);                                    // the unfinished game
		assertEquals(BackgammonView.EDisplayTypeGamePlay, app.iView.getCurrentDisplayType());
		assertEquals("Ann", app.iView.getPlayerName(0));
		assertEquals(1, app.iView.getShowingLegalMoves());
		assertArrayEquals(pips, app.pips());
		// `boardDiffers` compares every second pixel in both directions across the board band.
		assertTrue("the same position, dice and names", !app.boardDiffers(board));
		app.menu(BackgammonView.EJniAppCmdShowScore);
		assertTrue("the same score", !app.boardDiffers(score));
		app.close();
	}
}
