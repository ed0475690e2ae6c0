/*
 * Walks through the front menu. It checks that the title is drawn by counting near-white pixels
 * along one row, opens the more-games list and its store link, and returns with the back key. Then
 * it starts a game from the next-game dialog and reads back the settings that the view now holds.
 */
package com.bradelia.backgammonii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class FrontMenuTest extends AppCase
{
	@Test
	public void frontMenuShowsWordsAndOpensCrossPromoAndNewGame() throws Exception
	{
		assertEquals(BackgammonView.EDisplayTypeFrontMenu, iApp.iView.getCurrentDisplayType());
		int white = 0;
		// Scans row 130 from x = 200 to 599 and counts pixels within 40 of white. More than 20
		// such pixels means text is there.
		for (int x = 200; x < 600; x++) if (AppDriver.near(iApp.iScreen.getPixel(x, 130), 0xFFFFFF)) white++;
		assertTrue("the title is drawn", white > 20);

		iApp.tap(400, 296);                                   // More games
		assertEquals(BackgammonView.EDisplayTypeCrossPromo, iApp.iView.getCurrentDisplayType());
		iApp.tap(400, 186);                                   // the third app line
		Intent store = shadowOf(iApp.iApp).getNextStartedActivity();
		assertEquals("market://search?q=Reversi", store.getData().toString());
		// `backKeyPressed` returns true when the view handles the key. Once the queued events run,
		// the front menu is shown again.
		assertTrue(iApp.iView.backKeyPressed());
		iApp.settle();
		assertEquals(BackgammonView.EDisplayTypeFrontMenu, iApp.iView.getCurrentDisplayType());

		iApp.tap(400, 218);                                   // New game
		assertEquals(shadowTitle(), "Choose your colour", shadowTitle());
		// Colour row 1, opponent 3 and doubling row 0 become owner colour 1, opposition index 2
		// and doubles 0 in the view.
		iApp.startGame(1, 3, 0);
		assertEquals(BackgammonView.EDisplayTypeGamePlay, iApp.iView.getCurrentDisplayType());
		assertEquals(1, iApp.iView.getCurrentOwnerColour());
		assertEquals(2, iApp.iView.getOppositionIndex());
		assertEquals(0, iApp.iView.getPlayingDoubles());
		// `abs(1, 24)` is point 1 in side 0's numbering, so this finds one starting point for each
		// side.
		assertTrue(iApp.hasPiece(1, 24) && iApp.hasPiece(0, 6));
	}

	private String shadowTitle()
	{
		return shadowOf(iApp.dialog()).getTitle().toString();
	}
}
