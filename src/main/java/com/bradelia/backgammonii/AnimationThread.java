/*
 * Runs a dedicated render thread that drives a native game engine. Events from the UI side are
 * handed through JNI to the engine, which draws into a shared int pixel array, and each frame that
 * array is copied to the SurfaceView canvas. addEvent puts events on a helper thread's lock-free
 * queue; the helper forwards them into the main queue under the SurfaceHolder lock, and run()
 * drains that queue, dispatching each event and advancing the engine clock while no pause flag is
 * set. The engine calls back into the fromJNI methods to measure and draw text with a fixed pool
 * of Paint objects, load string and bitmap resources, and post dialog or market place requests to
 * the UI Handler. A resize event creates the pixel array, canvas bitmap and canvas and clears the
 * no-surface pause, and a construct event builds the engine; clearing the running flag ends the
 * loop, stops the helper thread and destroys the engine.
 */
package com.bradelia.backgammonii;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the engine's pixel buffer, its drawing canvas and the font pool. run() makes every shown
 * engine event and timing call while it holds both the locked surface canvas and the SurfaceHolder
 * monitor. Changes that other threads make under that monitor, such as pauses and new events,
 * therefore take effect only between frames.
 */
class AnimationThread extends Thread {
	// Member variables
    private SurfaceHolder iThreadSurfaceHolder;
    /**
     * Used to find the app's files directory for the engine's two data files and to reach string
     * and drawable resources; it is cleared during shutdown, after the engine has been destroyed.
     */
    private Context iThreadContext;
    /**
     * Checked at the top of each pass of run(); once it is false, the frame in progress finishes
     * and the shutdown steps after the loop begin.
     */
    private boolean iThreadRun;
    private Canvas iThreadCanvas;
    /**
     * Bit set of KAnimPaused* reasons; the engine clock and active objects advance only while it
     * is 0. It starts with the no-surface bit set, so nothing ticks until the first resize event.
     * Example: lost focus (2) plus an app pause (4) gives 6; resuming the app clears 4 and leaves
     * 2, so the engine stays paused until focus returns and the value drops to 0.
     */
    private int iAnimationPaused;
    /**
     * UI-side Handler that receives dialog and market place requests as Messages; this thread only
     * posts them, and the Handler processes them on its own looper's thread.
     */
    private Handler iMessageHandler;
    /**
     * Filled only by doAddEvent and drained only by run(). Both take the SurfaceHolder monitor
     * around their queue access, so no event can join the queue part way through a frame's drain.
     */
    private ConcurrentLinkedQueue<BackgammonView.AppGameEvent> iEventQueue;
    /**
     * Width and height of the current pixel array. The width is also the row stride for every copy
     * between iPixels and a bitmap, so it must always match the array last created.
     */
    private int iThreadBitmapWidth;
    private int iThreadBitmapHeight;
    /**
     * Wall-clock milliseconds of the last tick handed to the engine; it is reset when the engine
     * is built and updated after each elapsed-time call.
     */
    private long iThreadLastTime;
    /**
     * Pool of KMaxFontListEntries Paint objects made once in the constructor; the engine refers to
     * a font by its index into this array.
     */
    private Paint[] iFontList;
    /**
     * Per-slot marker: -1 means the slot is free, otherwise it holds the slot's own index.
     * fromJNILoadFont sets it and fromJNIDeleteFont resets it.
     */
    private int[] iFontListItemUsed;
    /**
     * Public field holding the text last passed in through fromJNIDialogMessage; each call
     * replaces it with a new String.
     */
    public String iDialogText;
    /**
     * Bitmap behind iThreadCanvas, the same size as the pixel array. Text is rendered into it and
     * the affected rows are copied back into iPixels.
     */
    private Bitmap iCanvasBitmap;
    /**
     * ARGB pixel array of width times height, row-major, passed to every engine drawing and event
     * call; its contents are what each frame copies to the screen. It stays null until the first
     * resize event.
     */
    private int[] iPixels;
    
    /**
     * Helper thread that moves events from callers into iEventQueue, so callers of addEvent never
     * wait for the SurfaceHolder lock; it is set to null once it has been joined at shutdown.
     */
    private AntiANRThread iANRThread;
    
    // Integer parameter ids for the native engine
    final public static int EJniIntegerLegalMoves         = 0;
    final public static int EJniIntegerMoveNotation       = 1;
    final public static int EJniIntegerStartNewGame       = 2;
    final public static int EJniIntegerPlayingDoubles     = 3;
    final public static int EJniIntegerDisplayingScore    = 4;
    final public static int EJniIntegerCurrentOwnerColour = 5;
    final public static int EJniIntegerOppositionIndex    = 6;
    
    // For the various player names
    final public static int EJniStringPlayerName0 = 0;
    final public static int EJniStringPlayerName1 = 1;
	final public static int EJniStringPlayerName2 = 2;
	final public static int EJniStringPlayerName3 = 3;
	final public static int EJniStringPlayerName4 = 4;
	final public static int EJniStringPlayerName5 = 5;
	final public static int EJniStringPlayerName6 = 6;
	final public static int EJniStringPlayerName7 = 7;

	// Key event types passed to native code
	final private static int KKeyEventKey        = 0;
	/**
	 * run() passes KKeyEventKey for KEventTypeKey events and KKeyEventKeyUp for KEventTypeKeyUp
	 * events as the type argument of JNIKeyPress, along with the KeybEvent's key code.
	 */
	final private static int KKeyEventKeyUp      = 1;
	final private static int KKeyEventKeyDown    = 2;
	
	// Pointer events we are interested in
    final private static int KPointerEventButton1Down = 0;
    /**
     * run() maps pointer-down, drag and pointer-up events to these three type values for
     * JNIPointerEvent; the values are not contiguous, so each one is given explicitly.
     */
    final private static int KPointerEventButton1Up   = 1;
    final private static int KPointerEventDrag        = 6;
    
    // Reasons for the animation being paused (bit flags)
    final private static int KAnimPausedNoSurface     = 1;
    /**
     * Each reason is a distinct power of two so several can be set at once. They are set and
     * cleared only under the SurfaceHolder lock, and the run loop treats any nonzero combination
     * as paused.
     */
    final private static int KAnimPausedWindowFocus   = 2;
    final private static int KAnimPausedAppLifeCycle  = 4;
    
    // The following must match the native bitmap enumerations
    final private static int EMbmRound2Button                = 1;
    /**
     * fromJNILoadBitmap switches on these ids, decodes the matching drawable and hands its pixels
     * back through JNISetBitmapInfo under the same id; an id without a case loads nothing.
     */
    final private static int EMbmBackgroundCrossPromo        = 2;
    final private static int EMbmIconMask42x42               = 3;
    final private static int EMbmIcon42x42                   = 4;
    final private static int EMbmIconMask62x62               = 5;
    final private static int EMbmIcon62x62                   = 6;
    final private static int EMbmStar6x6                     = 7;
    final private static int EMbmStar12x11                   = 8;
    final private static int EMbmStar15x14                   = 9;
    final private static int EMbmBackground1                 = 10;
    final private static int EMbmBackground2                 = 11;
    final private static int EMbmBackground3                 = 12;
    final private static int EMbmBackground4                 = 13;
    final private static int EMbmBackground5                 = 14;
    final private static int EMbmBackground6                 = 15;
    final private static int EMbmButtonBar1Mask_29x29        = 16;
    final private static int EMbmButtonBar1_29x29            = 17;
    final private static int EMbmButtonBar2_29x29            = 18;
    final private static int EMbmButtonBar1Mask_44x44        = 19;
    final private static int EMbmButtonBar1_44x44            = 20;
    final private static int EMbmButtonBar2_44x44            = 21;
    final private static int EMbmButtonBar1Mask_66x66        = 22;
    final private static int EMbmButtonBar1_66x66        	 = 23;
    final private static int EMbmButtonBar2_66x66            = 24;
    final private static int EMbmPoint1                      = 25;
    final private static int EMbmPoint2                      = 26;
    final private static int EMbmBoardSurface2        	     = 27;
    final private static int EMbmBoardSurface3               = 28;
    final private static int EMbmBoardSurface4        	     = 29;
    final private static int EMbmBoardSurface5               = 30;
    final private static int EMbmCircle128                   = 31;
    final private static int EMbmDoublingDiceMask_23x24      = 32;
    final private static int EMbmDoublingDice_23x24          = 33;
    final private static int EMbmDoublingDiceMask_46x46      = 34;
    final private static int EMbmDoublingDice_46x46          = 35;
    final private static int EMbmStaticDiceMask_42x42        = 36;
    final private static int EMbmStaticDice_42x42            = 37;
    final private static int EMbmStaticDiceMask_63x63        = 38;
    final private static int EMbmStaticDice_63x63            = 39;
    final private static int EMbmStaticDiceMask_90x90        = 40;
    final private static int EMbmStaticDice_90x90            = 41;
    final private static int EMbmRollingDiceMask_42x42       = 42;
    final private static int EMbmRollingDice_42x42           = 43;
    final private static int EMbmRollingDiceMask_63x63       = 44;
    final private static int EMbmRollingDice_63x63           = 45;
    final private static int EMbmRollingDiceMask_90x90       = 46;
    final private static int EMbmRollingDice_90x90           = 47;
    final private static int EMbmPiece1CursorMask_16x16      = 48;
    final private static int EMbmPiece1Cursor_16x16          = 49;
    final private static int EMbmPiece1CursorMask_21x21      = 50;
    final private static int EMbmPiece1Cursor_21x21          = 51;
    final private static int EMbmPiece1CursorMask_32x32      = 52;
    final private static int EMbmPiece1Cursor_32x32          = 53;
    final private static int EMbmMiniPieces1Mask_12x12       = 54;
    final private static int EMbmMiniPieces1_12x12           = 55;
    final private static int EMbmMiniPieces2Mask_12x12       = 56;
    final private static int EMbmMiniPieces2_12x12           = 57;
    final private static int EMbmMiniPieces3Mask_12x12       = 58;
    final private static int EMbmMiniPieces3_12x12           = 59;
    final private static int EMbmMiniPieces1Mask_21x21       = 60;
    final private static int EMbmMiniPieces1_21x21           = 61;
    final private static int EMbmMiniPieces2Mask_21x21       = 62;
    final private static int EMbmMiniPieces2_21x21           = 63;
    final private static int EMbmMiniPieces3Mask_21x21       = 64;
    final private static int EMbmMiniPieces3_21x21           = 65;
    final private static int EMbmPieces1Mask_16x16           = 66;
    final private static int EMbmPieces1_16x16               = 67;
    final private static int EMbmPieces2Mask_16x16           = 68;
    final private static int EMbmPieces2_16x16        		 = 69;
    final private static int EMbmPieces3Mask_16x16           = 70;
    final private static int EMbmPieces3_16x16               = 71;
    final private static int EMbmPieces1Mask_25x25       	 = 72;
    final private static int EMbmPieces1_25x25          	 = 73;
    final private static int EMbmPieces2Mask_25x25       	 = 74;
    final private static int EMbmPieces2_25x25          	 = 75;
    final private static int EMbmPieces3Mask_25x25       	 = 76;
    final private static int EMbmPieces3_25x25          	 = 77;
    final private static int EMbmPieces1Mask_32x32       	 = 78;
    final private static int EMbmPieces1_32x32          	 = 79;
    final private static int EMbmPieces2Mask_32x32       	 = 80;
    final private static int EMbmPieces2_32x32          	 = 81;
    final private static int EMbmPieces3Mask_32x32       	 = 82;
    final private static int EMbmPieces3_32x32          	 = 83;
    final private static int EMbmPieces1Mask_23x23       	 = 84;
    final private static int EMbmPieces1_23x23          	 = 85;
    final private static int EMbmPieces2Mask_23x23       	 = 86;
    final private static int EMbmPieces2_23x23          	 = 87;
    final private static int EMbmPieces3Mask_23x23       	 = 88;
    final private static int EMbmPieces3_23x23          	 = 89;
    final private static int EMbmPieces1Mask_38x38       	 = 90;
    final private static int EMbmPieces1_38x38          	 = 91;
    final private static int EMbmPieces2Mask_38x38       	 = 92;
    final private static int EMbmPieces2_38x38          	 = 93;
    final private static int EMbmPieces3Mask_38x38       	 = 94;
    final private static int EMbmPieces3_38x38          	 = 95;

    // The following must match with string resources enumerations
    final private static int R_STR_CROSS_PROMO_HEADER              = 1;
    /**
     * fromJNILoadString switches on these ids, 1 to 69; any other id, including 0, returns the app
     * name string instead.
     */
    final private static int R_STR_CROSS_PROMO_FOOTER              = 2;
   	final private static int R_STR_CROSS_PROMO_APP_1               = 3;
   	final private static int R_STR_CROSS_PROMO_APP_2               = 4;
   	final private static int R_STR_CROSS_PROMO_APP_3               = 5;
   	final private static int R_STR_CROSS_PROMO_APP_4               = 6;
   	final private static int R_STR_CROSS_PROMO_APP_5               = 7;
   	final private static int R_STR_CROSS_PROMO_APP_6               = 8;
   	final private static int R_STR_CROSS_PROMO_APP_7               = 9;
   	final private static int R_STR_CROSS_PROMO_APP_8               = 10;
   	final private static int R_STR_CROSS_PROMO_APP_9               = 11;
    final private static int R_STR_NEW_MOVE_FOR_SESSION            = 12;
    final private static int R_STR_NEW_GAME_FOR_SESSION            = 13;
    final private static int R_STR_RESYNC_IN_SESSION               = 14;
    final private static int R_STR_GAME_OVER                       = 15;
    final private static int R_STR_NO_FURTHER_MOVES                = 16;
    final private static int R_STR_INVALID_MOVE                    = 17;
    final private static int R_STR_INVALID_PIECE                   = 18;
    final private static int R_STR_NO_PIECE_ONSQ                   = 19;
    final private static int R_STR_NO_LEGALMOVES                   = 20;
    final private static int R_STR_CHECK                           = 21;
    final private static int R_STR_STILL_IN_CHECK                  = 22;
    final private static int R_STR_NO_THREATENED                   = 23;
    final private static int R_STR_NO_HINT_AVAILABLE               = 24;
    final private static int R_STR_GAME_PAUSED                     = 25;
    final private static int R_STR_GAME_RESUMED                    = 26;
    final private static int R_STR_REMOTE_STOPPED_PLAYING_BALL     = 27;
    final private static int R_STR_OPPOSITIONS_TURN                = 28;
    final private static int R_STR_RESYNCING                       = 29;
    final private static int R_STR_PLAYED_VIA_BLUETOOTH            = 30;
    final private static int R_STR_NAME_HUMAN                      = 31;
    final private static int R_STR_COMPUTER_1                      = 32;
    final private static int R_STR_COMPUTER_2                      = 33;
    final private static int R_STR_COMPUTER_3                      = 34;
    final private static int R_STR_COMPUTER_4                      = 35;
    final private static int R_STR_COMPUTER_5                      = 36;
    final private static int R_STR_COMPUTER_6                      = 37;
    final private static int R_STR_HUMAN_7                         = 38;
    final private static int R_STR_FIRST_SESSION_NAME              = 39;
    final private static int R_STR_NO_MOVES_POSSIBLE               = 40;
    final private static int R_STR_A_DOUBLES_B                     = 41;
    final private static int R_STR_ACCEPTS_DOUBLE                  = 42;
    final private static int R_STR_DECLINES_DOUBLE                 = 43;
    final private static int R_STR_DICE_ALREADY_USED               = 44;
    final private static int R_STR_SCORE_WON                       = 45;
    final private static int R_STR_SCORE_SINGLE                    = 46;
    final private static int R_STR_SCORE_GAMMONS                   = 47;
    final private static int R_STR_SCORE_BACKGAMMONS               = 48;
    final private static int R_STR_SCORE_POINTS                    = 49;
    final private static int R_STR_TOOLTIP_REVIEWGAME              = 50;
    final private static int R_STR_TOOLTIP_HINTPLAYHINT            = 51;
    final private static int R_STR_TOOLTIP_NEXTGAME                = 52;
    final private static int R_STR_TOOLTIP_VERSION                 = 53;
    final private static int R_STR_TOOLTIP_SWITCHBOARD             = 54;
    final private static int R_STR_TOOLTIP_SWITCHPIECES            = 55;
    final private static int R_STR_TOOLTIP_SWITCHVIEW              = 56;
    final private static int R_STR_TOOLTIP_SWITCHBACKGROUND        = 57;
    final private static int R_STR_TOOLTIP_UNDOALL                 = 58;
    final private static int R_STR_TOOLTIP_UNDOSINGLE              = 59;
    final private static int R_STR_TOOLTIP_CANCEL_UNDO             = 60;
    final private static int R_STR_TOOLTIP_REDOSINGLE              = 61;
    final private static int R_STR_TOOLTIP_REDOALL                 = 62;
    final private static int R_STR_OPPO_DOUBLING                   = 63;
    final private static int R_STR_PLAYER_DOUBLING                 = 64;
    final private static int R_STR_WIN_SINGLE                      = 65;
    final private static int R_STR_WIN_GAMMON                      = 66;
    final private static int R_STR_WIN_BACKGAMMON                  = 67;
    final private static int R_STR_TOOLTIP_UNDO_CURRENT_MOVE       = 68;
    final private static int R_STR_PIP_COUNT                       = 69;

    // The following must match with dialogs enumerations
    final private static int EJniShowDialogResignGame     = 0;
    /**
     * fromJNIDisplayDialog translates these engine ids, 0 to 9, into the activity's dialog ids;
     * any other value is still posted, with arg1 left at -1.
     */
    final private static int EJniShowDialogGameOver       = 1;
    final private static int EJniShowDialogResumeGame     = 2;
    final private static int EJniShowDialogVersion        = 3;
    final private static int EJniShowDialogNextGame       = 4;
    final private static int EJniShowDialogPlayerDoubles  = 5;
    final private static int EJniShowDialogOppoDoublingPlayer   = 6;
    final private static int EJniShowDialogAcceptsDouble   = 7;
    final private static int EJniShowDialogDeclinesDouble  = 8;
    final private static int EJniShowDialogPipCount        = 9;
    
    // For handling the fonts
    final private static int KMaxFontListEntries = 24;
	
	// Constructor
	public AnimationThread( SurfaceHolder aSurfaceHolder,
							Context       aContext,
							Handler       aMessageHandler) {
		// Only stores references and builds the queue and the font pool; the engine is not built
		// until a construct event is processed inside run().
		iThreadSurfaceHolder = aSurfaceHolder;
		iThreadContext = aContext;
		iMessageHandler = aMessageHandler;
		// Start paused for lack of a surface. There is no pixel array yet, so the engine must not
		// be ticked until handleSurfaceChanged clears this bit.
		iAnimationPaused = KAnimPausedNoSurface;
		iEventQueue = new ConcurrentLinkedQueue<BackgammonView.AppGameEvent>();
        
		// Initialise the fonts that we'll need
        iFontList = new Paint[KMaxFontListEntries];
        // Every slot starts free. The Paint objects are made once here and reused, and
        // fromJNILoadFont changes only their size and stroke width.
        iFontListItemUsed = new int[KMaxFontListEntries];
        for (int i=0; i < KMaxFontListEntries; i++) {
            iFontList[i] = new Paint();
            iFontList[i].setAntiAlias(true); // For a nicer font
            iFontListItemUsed[i] = -1;
        }
        
        // Start up the Anti-ANR thread too...
        iANRThread = new AntiANRThread(this);
        // The helper starts before this thread can run, so events added straight after
        // construction are already being moved into iEventQueue; they then wait there until run()
        // drains them.
        iANRThread.start();
	}

	
    // CALLED FROM ANTI-ANR THREAD; properly adds an event to the queue.
    // (surface and event thread syncing is important)
    public void doAddEvent( BackgammonView.AppGameEvent aEvent ) {
        // run() holds this same monitor for the whole of each frame, so this call waits until the
        // current frame's drain and draw finish. The wait falls on the helper thread that calls
        // it, not on the thread that called addEvent.
        synchronized (iThreadSurfaceHolder) {
            iEventQueue.add(aEvent);
        }
    }

    // Queue an event without blocking the caller on the surface lock
    public void addEvent( BackgammonView.AppGameEvent aEvent ) {
        // and rather than adding it directly to the main event queue
        // put it on a different queue so that it can only ever cause a very small
        // block period...
        if (iANRThread != null) {
            // The helper's queue takes no lock, so the caller returns at once. Order is kept
            // because the single helper thread forwards events first in, first out. Once shutdown
            // has set the helper to null, further events are silently dropped.
            iANRThread.addEvent(aEvent);
        }
    }
    
    /**
     * Only sets the flag. The loop sees it at its next check, after finishing the frame in
     * progress, and then shuts down the helper thread and the engine.
     */
    public void setRunning(boolean aRunning) {
        iThreadRun = aRunning;
    }
    
    // Pause or resume as requested by the app life cycle
	public void pauseRequested(boolean aPause) {
		// Taking the holder lock means the bit changes between frames, never while run() is
		// ticking the engine.
		synchronized (iThreadSurfaceHolder) {
			// Set the flag (or clear it)
			if (aPause)
				iAnimationPaused |= KAnimPausedAppLifeCycle;
			else
				iAnimationPaused &= ~KAnimPausedAppLifeCycle;
		}
	}
	
	/**
	 * Same pattern as pauseRequested, for a separate bit. Losing focus sets it and regaining focus
	 * clears only that bit, so a pause requested by the app life cycle still holds.
	 */
	public void handleWindowFocusChanged(boolean hasWindowFocus) {
		synchronized (iThreadSurfaceHolder) {
			if (hasWindowFocus) {
				iAnimationPaused &= ~KAnimPausedWindowFocus;				
			} else {
				iAnimationPaused |= KAnimPausedWindowFocus;
			}
		}

	}
	
	/**
	 * Called from run() with the holder lock held. Each resize replaces the bitmap, canvas and
	 * pixel array with new ones of the new size, and the old pixel contents are not carried over.
	 * Example: a 480 by 320 event gives a 153600-entry array and a matching ARGB_8888 bitmap.
	 */
	private void handleSurfaceChanged(BackgammonView.ResizeViewEvent aEvent) {
		// Create a new canvas bitmap and canvas tied to it
        iCanvasBitmap = Bitmap.createBitmap(aEvent.iWidth, aEvent.iHeight, Bitmap.Config.ARGB_8888);
        // fromJNIDrawText draws through this canvas, so it must exist before the engine draws any
        // text.
        iThreadCanvas = new Canvas(iCanvasBitmap);
        // Pixel array shared with the native engine...
        iPixels = new int[aEvent.iWidth * aEvent.iHeight];
        // ...and clear the no-surface flag
        iAnimationPaused &= ~KAnimPausedNoSurface;
        // Fill it with a colour
        Arrays.fill(iPixels,0,aEvent.iWidth * aEvent.iHeight,0xFF123456);
        // These sizes are the row stride and the row count for every later copy, so they must
        // match the array just created.
        iThreadBitmapWidth = aEvent.iWidth;
        iThreadBitmapHeight = aEvent.iHeight;
        // Pass this new pixel array into the native engine
        JNIViewResize(iPixels,aEvent.iWidth,aEvent.iHeight);
	}
	
	/**
	 * Builds the engine with two file paths in the app's data directory, then restarts the clock
	 * so the first tick does not count time from before construction. Example: if the files
	 * directory is D/files, the session file becomes D/GameSession.bin and the server file becomes
	 * D/ZmGameServer.bin.
	 */
	private void handleConstruct() {
  		// Construct the main engine here
		// Determine file name paths for session and server
		// files
		String ndkGameDir = iThreadContext.getFilesDir().getParent();
		// The parent path has no trailing separator, so one is appended before the file names are
		// joined on.
		ndkGameDir = ndkGameDir.concat(File.separator);
		String ndkSessionFile = ndkGameDir.concat("GameSession.bin");
		String ndkGameServerFile = ndkGameDir.concat("ZmGameServer.bin");
		// The engine receives the server file path first and the session file path second.
		JNIConstruct(ndkGameServerFile,ndkSessionFile);
		
		// Set up handling for animation restart
		iThreadLastTime = System.currentTimeMillis();
	}
	
	/**
	 * Forwards the command code unchanged, together with the current pixel array in the same way
	 * as every other engine event call.
	 */
	private void handleAppCommand(BackgammonView.CommandEvent aEvent) {
		JNIAppCommand(iPixels,aEvent.iAppCommand);
	}
	
	/**
	 * Each pass locks the surface canvas, then, under the holder lock, drains every queued event,
	 * ticks the engine after each one and copies the pixel array to the canvas; the finally block
	 * posts the canvas even if that work throws. After the loop ends, it stops the helper thread,
	 * destroys the engine and drops its references.
	 */
	@Override
	public void run() {
		// Main loop, really not that much to this!
		Canvas c;
		// The flag is read once per frame, and this loop has no sleep between frames.
		while (iThreadRun) {
			c = null;
			try {
				// A null dirty rectangle asks for the whole surface; the canvas stays locked until
				// unlockCanvasAndPost in the finally block.
				c = iThreadSurfaceHolder.lockCanvas(null);
				// The holder monitor guards the pause flags and the event queue, so pauses and new
				// events from other threads can only take effect between frames.
				synchronized (iThreadSurfaceHolder) {
					BackgammonView.AppGameEvent aEvent;
					// The body runs once per polled item, including the final null, so the engine
					// is ticked one time more than there are events. Example: three queued events
					// while unpaused give four calls each to JNIRunActiveObjects in one frame, and
					// to JNITimeElapsed whenever the clock has moved; with an empty queue it still
					// ticks once.
					do {
					    // Dispatch any events on the queue
					    aEvent = iEventQueue.poll();
                        if (aEvent != null) {
                            // Each case casts to the event subclass its type constant implies; an
                            // event whose class does not match its type would throw
                            // ClassCastException here.
                            switch (aEvent.AppEventType()) {
                            case BackgammonView.KEventTypeResizeView:
                                // Handled inside the lock, so the new array is in place before any
                                // later event in the same drain reaches the engine.
                                this.handleSurfaceChanged((BackgammonView.ResizeViewEvent)aEvent);
                                break;
                            case BackgammonView.KEventTypeConstruct:
                                // Builds the engine and resets iThreadLastTime, so the first tick
                                // after construction counts from now rather than from 0.
                                this.handleConstruct();
                                break;
                            case BackgammonView.KEventTypeKey:
                                // Key and key-up events both go to JNIKeyPress and differ only in
                                // the type value.
                                JNIKeyPress(iPixels,KKeyEventKey,((BackgammonView.KeybEvent)aEvent).iKeyCode);
                                break;
                            case BackgammonView.KEventTypeKeyUp:
                                JNIKeyPress(iPixels,KKeyEventKeyUp,((BackgammonView.KeybEvent)aEvent).iKeyCode);
                                break;
                            case BackgammonView.KEventTypePointerDown:
                                // Coordinates go to the engine exactly as stored in the
                                // PointerEvent; no scaling happens on this side.
                                JNIPointerEvent(iPixels,KPointerEventButton1Down,((BackgammonView.PointerEvent)aEvent).iX,((BackgammonView.PointerEvent)aEvent).iY);
                                break;
                            case BackgammonView.KEventTypePointerDrag:
                                // A drag reuses the same call with the drag type value, so the
                                // engine sees each intermediate position in queue order between a
                                // down and an up.
                                JNIPointerEvent(iPixels,KPointerEventDrag,((BackgammonView.PointerEvent)aEvent).iX,((BackgammonView.PointerEvent)aEvent).iY);
                                break;
                            case BackgammonView.KEventTypePointerUp:
                                JNIPointerEvent(iPixels,KPointerEventButton1Up,((BackgammonView.PointerEvent)aEvent).iX,((BackgammonView.PointerEvent)aEvent).iY);
                                break;
                            case BackgammonView.KEventTypeAppCommand:
                                // Dispatch the code to model
                                this.handleAppCommand((BackgammonView.CommandEvent)aEvent);                                
                                break;
                            default:
                                // An event with an unknown type is dropped, but the tick below
                                // still runs for that pass.
                                break;
                            }
                        }
					
                        // Run all objects, events will be Posted() to queue that benefit from
					    //  synchronisation.
    					if (iAnimationPaused == 0) {
    						// Determine how much time has elapsed since last call
    						long time = System.currentTimeMillis();
    						// Skips the tick when the clock has not moved forward, so the engine
    						// is never given a zero or negative duration. Example: last 1000, now
    						// 1033 gives 33 ms and last becomes 1033; if the clock is set back to
    						// 900, ticks are skipped and last stays 1000 until the clock passes
    						// it.
    						if (iThreadLastTime < time) {
        						// The long difference is narrowed to int, which holds intervals up
        						// to 2147483647 ms.
        						JNITimeElapsed(iPixels,(int)(time - iThreadLastTime));
        						iThreadLastTime = time;                                                  
    						}
    	                    // Run all active objects
    	                    JNIRunActiveObjects(iPixels);
    					}                    
					} while (aEvent != null);

		            // Scribble onto the main view
		            if (iPixels != null) {
		                // Copies the whole pixel array to the locked canvas with a stride equal to
		                // the width and hasAlpha false; this is skipped until the first resize
		                // creates the array.
		                c.drawBitmap(iPixels, 0, iThreadBitmapWidth, 0, 0, iThreadBitmapWidth, iThreadBitmapHeight, false, null);
		            }
				}
			} finally {
			    // do this in a finally so that if an exception is thrown
			    // during the above, we don't leave the Surface in an
			    // inconsistent state
			    if (c != null) {
			        // Posting in finally means a throwing handler or engine call does not leave
			        // the surface locked; the exception still propagates out of run(), which then
			        // skips the shutdown steps below.
			        iThreadSurfaceHolder.unlockCanvasAndPost(c);
			    }
			}
	    }
		// Shutdown anti-ANR thread
		boolean retry = true;
		// The helper checks its flag between polls, so it exits within about one 10 ms sleep;
		// events still in its queue are not forwarded.
		iANRThread.stopRunning();
		while (retry) {
			try {
				// Retries the join whenever this thread is interrupted, so the helper has fully
				// stopped before the engine is destroyed.
				iANRThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// keep looping
			}
		}
		// With the helper gone, later addEvent calls are dropped by its null check.
		iANRThread = null;
		// Destroy the native engine
		JNIDestroy();
		// Add any other tidy-up (seems excessive)
		for (int i=0; i < KMaxFontListEntries; i++) {
            // Drops the Paint objects together with the surface, context, handler, pixel array,
            // canvas and bitmap references, so none of them stay reachable through this thread
            // object.
            iFontList[i] = null;
			iThreadSurfaceHolder = null;
			iThreadContext = null;
			iMessageHandler = null;
			iPixels = null;
			iThreadCanvas = null;
			iCanvasBitmap = null;
        }
	}
	
	
	/********************************** NDK FUNCTIONS ************************************/ 
    // Native graphics methods
    public native void JNIConstruct( String aGameServerFile, 
    							     String aSessionFile );
    /**
     * Called from run() after the helper thread has been joined; run() makes no engine call after
     * it.
     */
    public native void JNIDestroy();
    /**
     * Gives the engine the newly created pixel array and its size; handleSurfaceChanged calls it
     * on every resize event.
     */
    public native void JNIViewResize(int[] aPixels, int aWidth, int aHeight);
    /**
     * aTime is the milliseconds since the previous tick, as computed in run() and only sent when
     * the clock has moved forward.
     */
    public native void JNITimeElapsed(int[] aPixels, int aTime);
    /**
     * Called once per pass of the drain loop while unpaused, after any elapsed-time call, with the
     * same pixel array the frame then copies to the screen.
     */
    public native void JNIRunActiveObjects(int[] aPixels);
    public native void JNIKeyPress(int[] aPixels,int aType,int aKey);
    /**
     * aType is one of the KPointerEvent values and aX, aY come straight from the queued
     * PointerEvent.
     */
    public native void JNIPointerEvent(int[] aPixels,int aType,int aX,int aY);
    public native void JNIAppCommand(int[] aPixels, int aAppCommand);
    public native int JNIGetCurrentDisplayType();
    public native int JNIIsLevelComplete();
    public native int JNIIsGameOver();
    public native int JNIIsCmdAvailable(int aCommand);
    public native int JNIGetIntegerParam(int aAttribute);
    public native void JNISetIntegerParam(int aAttribute, int aValue);
    public native void JNISetIntegerParam2(int aAttribute, int aValue1, int aValue2);
    // Managed code methods
    public void fromJNIPlaySound( int aWhichSound ) {
        // Sounds are not played
    }
    /**
     * Marks the slot free for reuse; the Paint keeps its old settings until fromJNILoadFont sets
     * its size and stroke again. An id outside 0 to 23 throws ArrayIndexOutOfBoundsException.
     */
    public void fromJNIDeleteFont(int aFontId) {
        // Free up the slot in the font list
        iFontListItemUsed[aFontId] = -1;
    }
    /**
     * Claims the lowest free slot, sets its text size and stroke width, and returns its index; it
     * returns -1 when all 24 slots are taken. Example: with slots 0 and 1 in use and slot 2 free,
     * a request for size 18 configures slot 2 and returns 2.
     */
    public int fromJNILoadFont( int aSize, int aWidth, int aStyleOrType ) {
        int theFontId = -1;
        // Set the font UID to the first free ID if found one
        for (int i=0; i < KMaxFontListEntries; i++) {
            if(iFontListItemUsed[i] < 0) {
                theFontId = i;
                // Setup other font attributes
                iFontList[i].setTextSize(aSize);
                iFontList[i].setStrokeWidth(aWidth);
                // Storing the slot's own index, which is never negative, marks it as used.
                iFontListItemUsed[i] = theFontId;
                break;
            }
        }
        return theFontId;
    }
    // How tall is the text?
    public int fromJNIFontHeight(int aFontId) {
        Paint p = iFontList[aFontId];
        // ascent is negative above the baseline, so descent minus ascent is the full line height.
        // Example: ascent -18.6 and descent 4.9 give 23.5, which truncates to 23 and becomes 24
        // after the increment below.
        int height = (int) (p.descent() - p.ascent());
        height++; // To be on the safe side!
        return height;
    }

    // How many characters of text will actually fit onto bitmap
    public int fromJNITextCount(int aFontId, char aText[], int aLen, int aSize) {
        Paint p = iFontList[aFontId];
        // Counts how many of the first aLen characters, measured forward from index 0, fit within
        // aSize pixels of width at this font's current text size.
        return p.breakText(aText, 0, aLen, aSize, null);
    }
    // How wide is the text?
    public int fromJNITextWidth(int aFontId, char aText[], int aLen) {
        Paint p = iFontList[aFontId];
        // Width of the first aLen characters at the font's current size, truncated toward zero to
        // whole pixels.
        return (int)p.measureText(aText, 0, aLen);
    }
    // Text will be constrained by clip rect
    public void fromJNIDrawText(char aText[], int aParams[]) {
        // Draws one run of text into iPixels: the affected rows are copied into the canvas bitmap,
        // the text is drawn there clipped to the given rectangle, and those rows are copied back.
        // aParams holds the font id, the length and the colour, then x, y and the clip rectangle
        // at indices 4 to 9.
        int optX = 0;
        int optY = 0;
        int optFontId = 0;
        int optRed, optGreen, optBlue;
        int optClipRectLeft, optClipRectTop;
        int optClipRectRight, optClipRectBottom;
        int optLen;
        
        // Parameters are packed into an array
        optFontId = aParams[0];
        // Only the first optLen characters of aText are drawn, not the whole array.
        optLen = aParams[1];
        // Native colour has red in the low byte; swap red and blue for ARGB
        optRed = (aParams[2] & 0x0000ff) << 16;
        // Colour swap example: a native value 0x00336699 gives red 0x990000, green 0x006600 and
        // blue 0x000033, which become 0xFF996633 once alpha is added below.
        optGreen = (aParams[2] & 0x00ff00);
        optBlue = (aParams[2] & 0xff0000) >> 16;
        // optX and optY are the text's left and top edges; drawText below turns the top edge into
        // a baseline.
        optX = aParams[4];
        optY = aParams[5];
        optClipRectLeft = aParams[6];
        optClipRectTop = aParams[7];
        optClipRectRight = aParams[8];
        // The row copy below runs first because the canvas bitmap can hold pixels from earlier
        // calls or from the resize. Rows from top up to, but not including, bottom are copied at
        // full width. Example: width 480, top 40 and bottom 60 copy 20 rows starting at array
        // offset 19200.
        optClipRectBottom = aParams[9];
        
        // Copy the current pixels of the affected rows onto the canvas bitmap
        iThreadCanvas.drawBitmap(iPixels, optClipRectTop * iThreadBitmapWidth, iThreadBitmapWidth, 0, optClipRectTop, iThreadBitmapWidth, optClipRectBottom - optClipRectTop, false, null);
        // Make a clip region so that the text will be clipped
        iThreadCanvas.save(Canvas.CLIP_SAVE_FLAG);
        // save before clipping and restore afterwards keep this clip from narrowing later drawing
        // on the canvas. clipRect returns false when the clip is empty; then nothing is drawn or
        // copied back, and iPixels is left unchanged.
        if( iThreadCanvas.clipRect(optClipRectLeft,
                                   optClipRectTop,
                                   optClipRectRight,
                                   optClipRectBottom)) {

            // Get the actual font instance
            Paint p = iFontList[optFontId];

            // Alpha is forced to opaque, so the native colour's top byte has no effect. drawText
            // takes a baseline, so optY - ascent moves the text down by its ascent to put its top
            // at optY; for example, optY 100 and ascent -18 put the baseline at 118.
            int clr = optRed | optGreen | optBlue | 0xFF000000;
            p.setColor(clr); 
            
            // All simple drawing here
            iThreadCanvas.drawText(aText, 0, optLen, optX, optY - p.ascent(), p);
            
            // Copy the drawn rows back into the pixel array
            iCanvasBitmap.getPixels(iPixels, optClipRectTop * iThreadBitmapWidth, iThreadBitmapWidth, 0, optClipRectTop, iThreadBitmapWidth, optClipRectBottom - optClipRectTop);
        }
        // Restore runs even when clipRect reported an empty clip, matching the save above. The
        // copy-back covered full-width rows, so pixels in those rows but outside the clip return
        // to iPixels unchanged.
        iThreadCanvas.restore();
    }
    /**
     * This posts an EJniMsgShowDialog message to the UI handler. arg1 carries the activity's
     * dialog id and arg2 carries aValue. An unlisted dialog id arrives with arg1 = -1.
     */
    public void fromJNIDisplayDialog(int aWhichDialog, int aValue) {
        // Ask the main event thread to show a dialog
        Message msg = iMessageHandler.obtainMessage();
        // what tells the UI handler which kind of request this is; obtainMessage has already set
        // iMessageHandler as the target.
        msg.what = BackgammonView.EJniMsgShowDialog;
        msg.arg1 = -1;
        
        // Forward the requested dialog on (ids are the activity's)
        switch (aWhichDialog) {
        case EJniShowDialogResignGame:
            msg.arg1 = BackgammonII.KDialogIdResignGame;
            break;
        case EJniShowDialogGameOver:
            msg.arg1 = BackgammonII.KDialogIdGameOver;
            break;
        case EJniShowDialogResumeGame:
            msg.arg1 = BackgammonII.KDialogIdResumeGame;
            break;
        case EJniShowDialogVersion:
            msg.arg1 = BackgammonII.KDialogIdVersionDetails;
            break;
        case EJniShowDialogNextGame:
            msg.arg1 = BackgammonII.KDialogIdNextGame;
            break;
        case EJniShowDialogPlayerDoubles:
            msg.arg1 = BackgammonII.KDialogIdPlayerDoubles;
            break;
        case EJniShowDialogOppoDoublingPlayer:
            msg.arg1 = BackgammonII.KDialogIdOppositionDoublesPlayer;
            break;
        case EJniShowDialogAcceptsDouble:
            msg.arg1 = BackgammonII.KDialogIdAcceptsDoubles;
            break;
        case EJniShowDialogDeclinesDouble:
            msg.arg1 = BackgammonII.KDialogIdDeclinesDoubles;
            break;
        case EJniShowDialogPipCount:
            msg.arg1 = BackgammonII.KDialogIdPipCount;
            break;
        }
        msg.arg2 = aValue;
        // sendMessage queues the message and returns, so this call does not wait for the dialog to
        // appear or close.
        iMessageHandler.sendMessage(msg); 
    }
    // For passing through text from controller to view
    public void fromJNIDialogMessage(char aText[], int aLen) {
        // Define a new string from the characters
        iDialogText = new String(aText);
    }
    
    /**
     * This posts an EJniMsgLaunchMarketPlace message with aValue in arg1 and -1 in arg2.
     */
    public void fromJNIDisplayMarketPlace(int aValue) {
        // Ask the main event thread to show the market place
        Message msg = iMessageHandler.obtainMessage();
        msg.what = BackgammonView.EJniMsgLaunchMarketPlace;
        msg.arg1 = aValue;
        // arg2 is fixed at -1 here, while arg1 carries the engine's value unchanged.
        msg.arg2 = -1;
        iMessageHandler.sendMessage(msg);
    }
    
    // Loads the string resource for the given index
    public String fromJNILoadString( int aWhichString ) {
        // Resources come from the context given at construction.
        Resources res = iThreadContext.getResources();
        CharSequence text = null;
                
        
         // Each id from 1 to 69 maps to one string resource; the short R and the fully qualified
         // name refer to the same generated class in this package.
         switch ( aWhichString ) {
        case R_STR_CROSS_PROMO_HEADER              :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_header);
            break;
        case R_STR_CROSS_PROMO_FOOTER              :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_footer);
            break;
        case R_STR_CROSS_PROMO_APP_1               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_1);
            break;
        case R_STR_CROSS_PROMO_APP_2               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_2);
            break;
        case R_STR_CROSS_PROMO_APP_3               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_3);
            break;
        case R_STR_CROSS_PROMO_APP_4               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_4);
            break;
        case R_STR_CROSS_PROMO_APP_5               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_5);
            break;
        case R_STR_CROSS_PROMO_APP_6               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_6);
            break;
        case R_STR_CROSS_PROMO_APP_7               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_7);
            break;
        case R_STR_CROSS_PROMO_APP_8               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_8);
            break;
        case R_STR_CROSS_PROMO_APP_9               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_cross_promo_app_9);
            break;
        case R_STR_NEW_MOVE_FOR_SESSION            :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_new_move_for_session);
            break;
        case R_STR_NEW_GAME_FOR_SESSION            :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_new_game_for_session);
            break;
        case R_STR_RESYNC_IN_SESSION               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_resync_in_session);
            break;
        case R_STR_GAME_OVER                       :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_game_over);
            break;
        case R_STR_NO_FURTHER_MOVES                :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_no_further_moves);
            break;
        case R_STR_INVALID_MOVE                    :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_invalid_move);
            break;
        case R_STR_INVALID_PIECE                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_invalid_piece);
            break;
        case R_STR_NO_PIECE_ONSQ                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_no_piece_onsq);
            break;
        case R_STR_NO_LEGALMOVES                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_no_legalmoves);
            break;
        case R_STR_CHECK                           :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_check);
            break;
        case R_STR_STILL_IN_CHECK                  :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_still_in_check);
            break;
        case R_STR_NO_THREATENED                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_no_threatened);
            break;
        case R_STR_NO_HINT_AVAILABLE               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_no_hint_avail);
            break;
        case R_STR_GAME_PAUSED                     :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_game_paused);
            break;
        case R_STR_GAME_RESUMED                    :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_resuming_game);
            break;
        case R_STR_REMOTE_STOPPED_PLAYING_BALL     :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_remote_stopped_playing_ball);
            break;
        case R_STR_OPPOSITIONS_TURN                :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_oppositions_turn);
            break;
        case R_STR_RESYNCING                       :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_resynching);
            break;
        case R_STR_PLAYED_VIA_BLUETOOTH            :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_bluetooth);
            break;
        case R_STR_NAME_HUMAN                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_human_player_name);
            break;
        case R_STR_COMPUTER_1                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_beginner_player_name);
            break;
        case R_STR_COMPUTER_2                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_novice_player_name);
            break;
        case R_STR_COMPUTER_3                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_amateur_player_name);
            break;
        case R_STR_COMPUTER_4                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_intermediate_player_name);
            break;
        case R_STR_COMPUTER_5                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_difficult_player_name);
            break;
        case R_STR_COMPUTER_6                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_master_player_name);
            break;
        case R_STR_HUMAN_7                         :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_human);
            break;
        case R_STR_FIRST_SESSION_NAME              :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_my_first_game);
            break;
        case R_STR_NO_MOVES_POSSIBLE               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_no_moves_possible);
            break;
        case R_STR_A_DOUBLES_B                     :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_a_doubles_b);
            break;
        case R_STR_ACCEPTS_DOUBLE                  :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_accepts_double);
            break;
        case R_STR_DECLINES_DOUBLE                 :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_decline_double);
            break;
        case R_STR_DICE_ALREADY_USED               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_dice_already_used);
            break;
        case R_STR_SCORE_WON                       :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_score_won);
            break;
        case R_STR_SCORE_SINGLE                    :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_score_single);
            break;
        case R_STR_SCORE_GAMMONS                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_score_gammon);
            break;
        case R_STR_SCORE_BACKGAMMONS               :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_score_backgammon);
            break;
        case R_STR_SCORE_POINTS                    :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_score_points);
            break;
        case R_STR_TOOLTIP_REVIEWGAME              :
            text = res.getText(R.string.r_cmd_review);
            break;
        case R_STR_TOOLTIP_HINTPLAYHINT            :
            text = res.getText(R.string.r_cmd_hint_play_hint);
            break;
        case R_STR_TOOLTIP_NEXTGAME                :
            text = res.getText(R.string.r_cmd_new_game);
            break;
        case R_STR_TOOLTIP_VERSION                 :
            text = res.getText(R.string.r_cmd_version);
            break;
        case R_STR_TOOLTIP_SWITCHBOARD             :
            text = res.getText(R.string.r_str_tooltip_switch_board);
            break;
        case R_STR_TOOLTIP_SWITCHPIECES            :
            text = res.getText(R.string.r_str_tooltip_switch_pieces);
            break;
        case R_STR_TOOLTIP_SWITCHVIEW              :
            text = res.getText(R.string.r_str_tooltip_switch_view);
            break;
        case R_STR_TOOLTIP_SWITCHBACKGROUND        :
            text = res.getText(com.bradelia.backgammonii.R.string.r_str_tooltip_switch_background);
            break;
        case R_STR_TOOLTIP_UNDOALL                 :
        	text = res.getText(R.string.r_cmd_undo_all);
            break;
        case R_STR_TOOLTIP_UNDOSINGLE              :
        	text = res.getText(R.string.r_cmd_undo);
            break;
        case R_STR_TOOLTIP_CANCEL_UNDO             :
        	text = res.getText(R.string.r_cmd_cancel_undo);
            break;
        case R_STR_TOOLTIP_REDOSINGLE              :
            text = res.getText(R.string.r_cmd_redo);
            break;
        case R_STR_TOOLTIP_REDOALL                 :
        	text = res.getText(R.string.r_cmd_redo_all);
            break;
        case R_STR_OPPO_DOUBLING                   :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_oppo_doubling);
            break;
        case R_STR_PLAYER_DOUBLING                 :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_player_doubling);
            break;
        case R_STR_WIN_SINGLE                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_win_single);
            break;
        case R_STR_WIN_GAMMON                      :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_win_gammon);
            break;
        case R_STR_WIN_BACKGAMMON                  :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_win_backgammon);
            break;
        case R_STR_TOOLTIP_UNDO_CURRENT_MOVE       :
        	text = res.getText(R.string.r_cmd_undo_current_move);
            break;
        case R_STR_PIP_COUNT                       :
            text = res.getText(com.bradelia.backgammonii.R.string.r_string_pip_count);
            break;
        default:
        	// Any id without a case, such as 0, falls back to the app name, so text is always set
        	// before toString below.
        	text = res.getText(R.string.r_string_app_name);
            break;
        }
        // Styling spans returned by getText are dropped by toString; only the plain characters
        // reach the engine.
        return text.toString();
    }
    
    /**
     * Decodes the drawable for an engine bitmap id and hands its ARGB pixels back through
     * JNISetBitmapInfo; the method itself returns nothing.
     */
    public void fromJNILoadBitmap( int aWhichBitmap ) {
        // Now we will set the pixel array for the passed bitmap descriptor
        Resources res = iThreadContext.getResources();
        int[] pixelData;
                
        // Stays null for an unlisted id, which skips the hand-back below.
        Bitmap b = null;
        // Load unscaled so the pixel data reaches native code unchanged
        BitmapFactory.Options stopMadness = new BitmapFactory.Options();
        // With inScaled false, decodeResource does not scale the image for screen density, so the
        // decoded pixel size is that of the resource file.
        stopMadness.inScaled = false;
        
        // Load bitmap resource as appropriate
        switch ( aWhichBitmap ) {
        case EMbmRound2Button:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.round2button, stopMadness);
            break;
        case EMbmBackgroundCrossPromo:
            // This id decodes the same background2 drawable as EMbmBackground2.
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background2, stopMadness);
            break;
        case EMbmIconMask42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.appicon_42x42mask, stopMadness);
            break;
        case EMbmIcon42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.appicon_42x42, stopMadness);
            break;
        case EMbmIconMask62x62:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.appicon_62x62mask, stopMadness);
            break;
        case EMbmIcon62x62:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.appicon_62x62, stopMadness);
            break;
        case EMbmStar6x6:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.star6x6, stopMadness);
            break;
        case EMbmStar12x11:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.star12x11, stopMadness);
            break;
        case EMbmStar15x14:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.star15x14, stopMadness);
            break;
        case EMbmBackground1:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background1, stopMadness);
            break;
        case EMbmBackground2:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background2, stopMadness);
            break;
        case EMbmBackground3:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background3, stopMadness);
            break;
        case EMbmBackground4:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background4, stopMadness);
            break;
        case EMbmBackground5:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background5, stopMadness);
            break;
        case EMbmBackground6:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.background6, stopMadness);
            break;
        case EMbmButtonBar1Mask_29x29:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1mask_29x29, stopMadness);
            break;
        case EMbmButtonBar1_29x29:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1_29x29, stopMadness);
            break;
        case EMbmButtonBar2_29x29:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar2_29x29, stopMadness);
            break;
        case EMbmButtonBar1Mask_44x44:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1mask, stopMadness);
            break;
        case EMbmButtonBar1_44x44:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1, stopMadness);
            break;
        case EMbmButtonBar2_44x44:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar2, stopMadness);
            break;
        case EMbmButtonBar1Mask_66x66:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1mask_66x66, stopMadness);
            break;
        case EMbmButtonBar1_66x66:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar1_66x66, stopMadness);
            break;
        case EMbmButtonBar2_66x66:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.buttonbar2_66x66, stopMadness);
            break;
        case EMbmPoint1:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.point1, stopMadness);
            break;
        case EMbmPoint2:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.point2, stopMadness);
            break;
        case EMbmBoardSurface2:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.boardsurface2, stopMadness);
            break;
        case EMbmBoardSurface3:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.boardsurface3, stopMadness);
            break;
        case EMbmBoardSurface4:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.boardsurface4, stopMadness);
            break;
        case EMbmBoardSurface5:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.boardsurface5, stopMadness);
            break;
        case EMbmCircle128:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.circle128x128, stopMadness);
            break;
        case EMbmDoublingDiceMask_23x24:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.doublingdice23x24mask, stopMadness);
            break;
        case EMbmDoublingDice_23x24:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.doublingdice23x24, stopMadness);
            break;
        case EMbmDoublingDiceMask_46x46:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.doublingdice46x46mask, stopMadness);
            break;
        case EMbmDoublingDice_46x46:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.doublingdice46x46, stopMadness);
            break;
        case EMbmStaticDiceMask_42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice42x42mask, stopMadness);
            break;
        case EMbmStaticDice_42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice42x42, stopMadness);
            break;
        case EMbmStaticDiceMask_63x63:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice63x63mask, stopMadness);
            break;
        case EMbmStaticDice_63x63:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice63x63, stopMadness);
            break;
        case EMbmStaticDiceMask_90x90:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice90x90mask, stopMadness);
            break;
        case EMbmStaticDice_90x90:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.staticdice90x90, stopMadness);
            break;
        case EMbmRollingDiceMask_42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice42x42mask, stopMadness);
            break;
        case EMbmRollingDice_42x42:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice42x42, stopMadness);
            break;
        case EMbmRollingDiceMask_63x63:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice63x63mask, stopMadness);
            break;
        case EMbmRollingDice_63x63:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice63x63, stopMadness);
            break;
        case EMbmRollingDiceMask_90x90:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice90x90mask, stopMadness);
            break;
        case EMbmRollingDice_90x90:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.rollingdice90x90, stopMadness);
            break;
        case EMbmPiece1CursorMask_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursormask_16x16, stopMadness);
            break;
        case EMbmPiece1Cursor_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursor_16x16, stopMadness);
            break;
        case EMbmPiece1CursorMask_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursormask_21x21, stopMadness);
            break;
        case EMbmPiece1Cursor_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursor_21x21, stopMadness);
            break;
        case EMbmPiece1CursorMask_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursormask_32x32, stopMadness);
            break;
        case EMbmPiece1Cursor_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1cursor_32x32, stopMadness);
            break;
        case EMbmMiniPieces1Mask_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces1mask_12x12, stopMadness);
            break;
        case EMbmMiniPieces1_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces1_12x12, stopMadness);
            break;
        case EMbmMiniPieces2Mask_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces2mask_12x12, stopMadness);
            break;
        case EMbmMiniPieces2_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces2_12x12, stopMadness);
            break;
        case EMbmMiniPieces3Mask_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces3mask_12x12, stopMadness);
            break;
        case EMbmMiniPieces3_12x12:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces3_12x12, stopMadness);
            break;
        case EMbmMiniPieces1Mask_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces1mask_21x21, stopMadness);
            break;
        case EMbmMiniPieces1_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces1_21x21, stopMadness);
            break;
        case EMbmMiniPieces2Mask_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces2mask_21x21, stopMadness);
            break;
        case EMbmMiniPieces2_21x21:
           b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces2_21x21, stopMadness);
            break;
        case EMbmMiniPieces3Mask_21x21:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces3mask_21x21, stopMadness);
            break;
        case EMbmMiniPieces3_21x21:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.minipieces3_21x21, stopMadness);
            break;
        case EMbmPieces1Mask_16x16:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1mask_16x16, stopMadness);
            break;
        case EMbmPieces1_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1_16x16, stopMadness);
            break;
        case EMbmPieces2Mask_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2mask_16x16, stopMadness);
            break;
        case EMbmPieces2_16x16:
        	b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2_16x16, stopMadness);
            break;
        case EMbmPieces3Mask_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3mask_16x16, stopMadness);
            break;
        case EMbmPieces3_16x16:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3_16x16, stopMadness);
            break;
        case EMbmPieces1Mask_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1mask_25x25, stopMadness);
            break;
        case EMbmPieces1_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1_25x25, stopMadness);
            break;
        case EMbmPieces2Mask_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2mask_25x25, stopMadness);
            break;
        case EMbmPieces2_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2_25x25, stopMadness);
            break;
        case EMbmPieces3Mask_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3mask_25x25, stopMadness);
            break;
        case EMbmPieces3_25x25:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3_25x25, stopMadness);
            break;
        case EMbmPieces1Mask_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1mask_32x32, stopMadness);
            break;
        case EMbmPieces1_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1_32x32, stopMadness);
            break;
        case EMbmPieces2Mask_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2mask_32x32, stopMadness);
            break;
        case EMbmPieces2_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2_32x32, stopMadness);
            break;
        case EMbmPieces3Mask_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3mask_32x32, stopMadness);
            break;
        case EMbmPieces3_32x32:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3_32x32, stopMadness);
            break;
        case EMbmPieces1Mask_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1mask_23x23, stopMadness);
            break;
        case EMbmPieces1_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1_23x23, stopMadness);
            break;
        case EMbmPieces2Mask_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2mask_23x23, stopMadness);
            break;
        case EMbmPieces2_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2_23x23, stopMadness);
            break;
        case EMbmPieces3Mask_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3mask_23x23, stopMadness);
            break;
        case EMbmPieces3_23x23:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3_23x23, stopMadness);
            break;
        case EMbmPieces1Mask_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1mask_38x38, stopMadness);
            break;
        case EMbmPieces1_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces1_38x38, stopMadness);
            break;
        case EMbmPieces2Mask_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2mask_38x38, stopMadness);
            break;
        case EMbmPieces2_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces2_38x38, stopMadness);
            break;
        case EMbmPieces3Mask_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3mask_38x38, stopMadness);
            break;
        case EMbmPieces3_38x38:
            b = BitmapFactory.decodeResource(res, com.bradelia.backgammonii.R.drawable.pieces3_38x38, stopMadness);
            break;
        }
        
        // Only load if have a valid drawable from resources
        if (b != null) {
            // We have bitmap pixel data, now translate it back into the same
            // formatted pixel array
            int bwi = b.getWidth();
            // Example: a 42x42 bitmap yields a 1764-entry array, row-major with a stride of 42.
            int bhi = b.getHeight();
            pixelData = new int[bwi * bhi];
            // Copies every pixel as an ARGB int, row by row from the top-left. The array, its
            // width and its height then go to the engine under the same id it asked for.
            b.getPixels(pixelData, 0, bwi, 0, 0, bwi, bhi);
            // Now back into our peer object that will deal with it
            JNISetBitmapInfo(aWhichBitmap, pixelData, bwi, bhi);
        }
    }
    // Public native fns
    public native void JNISetBitmapInfo(int aWhichBitmap, int[] pixels, int x, int y);
    public native String JNIGetStringParam(int aAttribute);
    public native void JNISetStringParam(int aAttribute, String aBuffer);
    
    // Inner class
    private class AntiANRThread extends Thread {
        
        // Member variables
        private AnimationThread iParent;
        /**
         * Lock-free hand-off queue: callers add to it without waiting, and only this helper polls
         * it.
         */
        private ConcurrentLinkedQueue<BackgammonView.AppGameEvent> iANREventQueue;
        /**
         * Cleared by stopRunning from the animation thread and read by this thread's loop before
         * each poll.
         */
        private boolean iAllowedToRun;
        
        /**
         * Created and started by the AnimationThread constructor, with that thread as its parent.
         */
        public AntiANRThread(AnimationThread aParent) {
            // Constructor
            iParent = aParent;
            iANREventQueue = new ConcurrentLinkedQueue<BackgammonView.AppGameEvent>();
            iAllowedToRun = true;
        }
        
        /**
         * Takes effect at the next loop check, at most about one 10 ms sleep later; events still
         * queued are not forwarded.
         */
        public void stopRunning() {
            // Method to cause thread end
            iAllowedToRun = false;
        }
        
        /**
         * Moves events one at a time from its own queue to the parent's, making the blocking
         * doAddEvent call itself. When the queue is empty it sleeps 10 ms, so an event can wait
         * about that long before it is forwarded, plus any wait for the current frame to release
         * the holder lock.
         */
        @Override
        public void run() {
            // Main run method
            while (iAllowedToRun) {
                BackgammonView.AppGameEvent lEvent;

                // Poll for the next item on the queue
                lEvent = iANREventQueue.poll();
                
                // If have nothing, back off for 10 milliseconds...
                if (lEvent == null) {
                    try {
                        // An interrupt only ends the sleep early; the loop then rechecks its flag
                        // and polls again.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                } else {
                  // ... otherwise pass on the event to the parent thread
                  iParent.doAddEvent(lEvent);
                }
            }
        }
        
        /**
         * Called by AnimationThread.addEvent on the caller's thread; adding to a
         * ConcurrentLinkedQueue does not block.
         */
        public void addEvent(BackgammonView.AppGameEvent aEvent) {
            // Method to add new event to queue
            iANREventQueue.add(aEvent);
        }
    }
}
