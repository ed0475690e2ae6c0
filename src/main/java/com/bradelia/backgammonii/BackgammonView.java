package com.bradelia.backgammonii;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Runs the game on a SurfaceView. Input and commands are queued as events for an AnimationThread,
 * which lives from surfaceCreated to surfaceDestroyed. Methods that check iAnimationThread for
 * null answer with defaults while there is no surface.
 */
public class BackgammonView extends SurfaceView implements SurfaceHolder.Callback {
    
    
    // Application commands passed to the native engine.
    public static final int EJniAppCmdBack = 0;
    public static final int EJniAppCmdCrossPromo = 1;
    public static final int EJniAppCmdVersionDetails = 2;
    public static final int EJniAppCmdNextGame = 3;
    public static final int EJniAppCmdPlayNextGame = 4;
    public static final int EJniAppCmdCancelNextGame = 5;
    public static final int EJniAppCmdResumeAfterAllMoves = 6;
    public static final int EJniAppCmdResumeFromDisplayedPos = 7;
    public static final int EJniAppCmdNextGameAfterDialog = 8;
    public static final int EJniAppCmdStartNextGame = 9;
    public static final int EJniAppCmdPlayerName = 10;
    public static final int EJniAppCmdMoveNow = 11;
    public static final int EJniAppCmdShowLastMove = 12;
    public static final int EJniAppCmdShowThreatened = 13;
    public static final int EJniAppCmdShowLegalMovesOff = 14;
    public static final int EJniAppCmdShowLegalMovesOn = 15;
    public static final int EJniAppCmdShowPieceName = 16;
    public static final int EJniAppCmdUndoCurrentMove = 17;
    public static final int EJniAppCmdDouble = 18;
    public static final int EJniAppCmdShowScore = 19;
    public static final int EJniAppCmdShowPipCount = 20;
    public static final int EJniAppCmdShowLegalMoves = 21;
    public static final int EJniAppCmdResetScoreCard = 22;
    public static final int EJniAppCmdPlayerConfirmedDouble = 23;
    public static final int EJniAppCmdAcceptsDoubleAlertComplete = 24;
    public static final int EJniAppCmdDeclinesDoubleAlertComplete = 25;
    public static final int EJniAppCmdPlayerAcceptsDouble = 26;
    public static final int EJniAppCmdPlayerDeclinesDouble = 27;
    public static final int EJniAppCmdUpdateWorld = 28;
    
    // Message types between native and Java levels
    public static final int EJniMsgShowDialog = 0;
    public static final int EJniMsgLaunchMarketPlace = 1;
    
    /**
     * The display type values come from JNIGetCurrentDisplayType, except EDisplayTypeNoSurface,
     * which this class reports itself when there is no thread.
     */
    public static final int EDisplayTypeFrontMenu           = 0;
    public static final int EDisplayTypeGamePlay            = 1;
    public static final int EDisplayTypeHighScores          = 2;
    public static final int EDisplayTypeStatistics          = 3;
    public static final int EDisplayTypePreview             = 4;
    public static final int EDisplayTypeCrossPromo          = 5;
    public static final int EDisplayTypeNoSurface           = 6;
    
    /**
     * These values are stored in AppGameEvent.iEventType for the animation thread.
     */
    public static final int KEventTypeResizeView      = 1;
    public static final int KEventTypeConstruct       = 2;
    public static final int KEventTypeKey             = 3;
    public static final int KEventTypeKeyUp           = 4;
    public static final int KEventTypePointerDown     = 5;
    public static final int KEventTypePointerDrag     = 6;
    public static final int KEventTypePointerUp       = 7;
    public static final int KEventTypeAppCommand      = 8;
    

    private BackgammonII       iActivityView;
    private AnimationThread  iAnimationThread;
    private boolean          iPostedKeyDown;
    
    //special keycodes for shift, ctrl and func keys
    private static final int EKeyLeftAlt         = 0x100D;
    private static final int EKeyRightAlt        = 0x100E;
    private static final int EKeyLeftShift       = 0x100B;
    private static final int EKeyRightShift      = 0x100C;
    private static final int EKeyLeftCtrl        = 0x100F;
    private static final int EKeyRightCtrl       = 0x1010;
    private static final int EKeyLeftFunc        = 0x1011;
    private static final int EKeyRightFunc       = 0x1012;
    
    //special keycodes for arrows and keypad keys other than shift, ctrl and func keys
    private static final int EKeyPrintScreen     = 0x1000;
    private static final int EKeyPause           = 0x1001;
    private static final int EKeyHome            = 0x1002;
    private static final int EKeyEnd             = 0x1003;
    private static final int EKeyPageUp          = 0x1004;
    private static final int EKeyPageDown        = 0x1005;
    private static final int EKeyInsert          = 0x1006;
    private static final int EKeyLeftArrow       = 0x1007;
    private static final int EKeyRightArrow      = 0x1008;
    private static final int EKeyUpArrow         = 0x1009;
    private static final int EKeyDownArrow       = 0x100A;
    private static final int EKeyDevice3         = 0x103C;
    
    
    
    //standard keycodes
    private static final int EKeyNull            = 0x00;
    private static final int EKeyBell            = 0x07;
    private static final int EKeyBackspace       = 0x08;
    private static final int EKeyTab             = 0x09;
    private static final int EKeyLineFeed        = 0x0a;
    private static final int EKeyVerticalTab     = 0x0b;
    private static final int EKeyFormFeed        = 0x0c;
    private static final int EKeyEnter           = 0x0d;
    private static final int EKeyEscape          = 0x1b;
    private static final int EKeySpace           = 0x20;
    private static final int EKeyDelete          = 0x7F;
    
    
    
    public BackgammonView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
         
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        // The first key up without a queued key down gets a synthetic key press before its
        // release.
        iPostedKeyDown = false;
        
        // ensure that we receive keyboard input
        setFocusable(true);
    }
    
    /**
     * stores a reference to the activity view for Backgammon. This will be used when
     * displaying dialogs, for example.
     * 
     * @param aActivity reference to Activity object
     */
    public void setActivityView(BackgammonII aActivity)
    {
        iActivityView = aActivity;
    }

    /* Callback invoked when the surface is created */
    public void surfaceCreated(SurfaceHolder aSurfaceHolder) {
        
        // surfaceDestroyed always clears iAnimationThread, so each new surface gets a fresh
        // thread. A Java Thread can be started only once, so reusing a finished one would make
        // start() throw.
        if (iAnimationThread == null )
        {
            // The Handler is created in surfaceCreated, which runs on the UI thread, so it binds
            // to that thread's Looper. handleMessage therefore runs on the UI thread, where the
            // dialogs and market place can be shown. m.arg1 and m.arg2 are passed through
            // unchanged, and any other m.what is ignored.
            iAnimationThread = new AnimationThread( getHolder(),
                                                    getContext(),
                                                    new Handler()
                   {
                       @Override
                       public void handleMessage(Message m) {
                             switch ( m.what )
                             {
                               case EJniMsgShowDialog :
                                 iActivityView.displayDialog(m.arg1, m.arg2);
                                 break;
                               case EJniMsgLaunchMarketPlace :
                                 iActivityView.displayMarketPlace(m.arg1, m.arg2);
                                 break;
                             }
                     }
            });
        }

        iAnimationThread.setRunning(true);
        
        // add message for initial construct so that parameters
        // can be fetched on animation thread itself.
        iAnimationThread.addEvent( new AppGameEvent( KEventTypeConstruct ));
        
        // start the animation thread.
        iAnimationThread.start();

    }

    /* Callback invoked when the Surface has been destroyed and must no longer be touched */
    public void surfaceDestroyed(SurfaceHolder aSurfaceHolder) {
        
        boolean retry = true;
        // The thread is told to stop first and then joined. The surface must not be touched once
        // this callback returns, so the loop keeps joining until the thread has really ended. An
        // InterruptedException only retries the join.
        iAnimationThread.setRunning(false);
        while (retry) {
            try {
                iAnimationThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        // Cleared so that the null checks elsewhere report no surface and the next surfaceCreated
        // builds a new thread.
        iAnimationThread = null;
    }

    public void surfaceChanged(SurfaceHolder aSurfaceHolder, int aFormat, int aWidth,
            int aHeight)
    {
        // add resize event to event queue so that it gets processed in animation thread.
        iAnimationThread.addEvent( new ResizeViewEvent( aWidth, aHeight ));
    }

    
    //translate key code from standard Android constants to the native engine's key codes.
    private int xlateKeyCode( int aKeyCode )
    {
        // Keys not listed in the switch return 0, the same value as EKeyNull.
        int ret = 0;
        
        switch ( aKeyCode )
        {
            case  KeyEvent.KEYCODE_HOME          : ret = EKeyHome; break;     //  Home key.
            case  KeyEvent.KEYCODE_BACK          : ret = EKeyEscape; break;   //  Back key.
            case  KeyEvent.KEYCODE_0             : ret = '0'; break;
            case  KeyEvent.KEYCODE_1             : ret = '1'; break;
            case  KeyEvent.KEYCODE_2             : ret = '2'; break;
            case  KeyEvent.KEYCODE_3             : ret = '3'; break;
            case  KeyEvent.KEYCODE_4             : ret = '4'; break;
            case  KeyEvent.KEYCODE_5             : ret = '5'; break;
            case  KeyEvent.KEYCODE_6             : ret = '6'; break;
            case  KeyEvent.KEYCODE_7             : ret = '7'; break;
            case  KeyEvent.KEYCODE_8             : ret = '8'; break;
            case  KeyEvent.KEYCODE_9             : ret = '9'; break;
            case  KeyEvent.KEYCODE_STAR          : ret = '*'; break;
            case  KeyEvent.KEYCODE_POUND         : ret = '#'; break;
            case  KeyEvent.KEYCODE_DPAD_UP       : ret = EKeyUpArrow; break;    //   Up Directional Pad key.  
            case  KeyEvent.KEYCODE_DPAD_DOWN     : ret = EKeyDownArrow; break;  // Down Directional Pad key.  
            case  KeyEvent.KEYCODE_DPAD_LEFT     : ret = EKeyLeftArrow; break;  // Left Directional Pad key.  
            case  KeyEvent.KEYCODE_DPAD_RIGHT    : ret = EKeyRightArrow; break; // Right Directional Pad key.  
            case  KeyEvent.KEYCODE_DPAD_CENTER   : ret = EKeyDevice3; break;    // Center Directional Pad key.  
            case  KeyEvent.KEYCODE_POWER         : ret = '^'; break;            // power key maps to '^'.
            case  KeyEvent.KEYCODE_A             : ret = 'A'; break;
            case  KeyEvent.KEYCODE_B             : ret = 'B'; break;
            case  KeyEvent.KEYCODE_C             : ret = 'C'; break;
            case  KeyEvent.KEYCODE_D             : ret = 'D'; break;
            case  KeyEvent.KEYCODE_E             : ret = 'E'; break;
            case  KeyEvent.KEYCODE_F             : ret = 'F'; break;
            case  KeyEvent.KEYCODE_G             : ret = 'G'; break;
            case  KeyEvent.KEYCODE_H             : ret = 'H'; break;
            case  KeyEvent.KEYCODE_I             : ret = 'I'; break;
            case  KeyEvent.KEYCODE_J             : ret = 'J'; break;
            case  KeyEvent.KEYCODE_K             : ret = 'K'; break;
            case  KeyEvent.KEYCODE_L             : ret = 'L'; break;
            case  KeyEvent.KEYCODE_M             : ret = 'M'; break;
            case  KeyEvent.KEYCODE_N             : ret = 'N'; break;
            case  KeyEvent.KEYCODE_O             : ret = 'O'; break;
            case  KeyEvent.KEYCODE_P             : ret = 'P'; break;
            case  KeyEvent.KEYCODE_Q             : ret = 'Q'; break;
            case  KeyEvent.KEYCODE_R             : ret = 'R'; break;
            case  KeyEvent.KEYCODE_S             : ret = 'S'; break;
            case  KeyEvent.KEYCODE_T             : ret = 'T'; break;
            case  KeyEvent.KEYCODE_U             : ret = 'U'; break;
            case  KeyEvent.KEYCODE_V             : ret = 'V'; break;
            case  KeyEvent.KEYCODE_W             : ret = 'W'; break;
            case  KeyEvent.KEYCODE_X             : ret = 'X'; break;
            case  KeyEvent.KEYCODE_Y             : ret = 'Y'; break;
            case  KeyEvent.KEYCODE_Z             : ret = 'Z'; break;
            case  KeyEvent.KEYCODE_COMMA         : ret = ','; break;
            case  KeyEvent.KEYCODE_PERIOD        : ret = '.'; break;
            case  KeyEvent.KEYCODE_TAB           : ret = EKeyTab; break;        //  Tab key.  
            case  KeyEvent.KEYCODE_SPACE         : ret = EKeySpace; break;      //   Space key.  
            case  KeyEvent.KEYCODE_ENTER         : ret = EKeyEnter; break;      //  Enter key.  
            case  KeyEvent.KEYCODE_DEL           : ret = EKeyBackspace; break;  //  Backspace key.  
            case  KeyEvent.KEYCODE_GRAVE         : ret = '~'; break;            //  '`' (backtick) key maps to '~'.
            case  KeyEvent.KEYCODE_MINUS         : ret = '-'; break;
            case  KeyEvent.KEYCODE_EQUALS        : ret = '='; break;
            case  KeyEvent.KEYCODE_LEFT_BRACKET  : ret = '('; break;            //  '[' key maps to '('.
            case  KeyEvent.KEYCODE_RIGHT_BRACKET : ret = ')'; break;            //  ']' key maps to ')'.
            case  KeyEvent.KEYCODE_BACKSLASH     : ret = '\\'; break;
            case  KeyEvent.KEYCODE_SEMICOLON     : ret = ';'; break;
            case  KeyEvent.KEYCODE_APOSTROPHE    : ret = '\''; break;
            case  KeyEvent.KEYCODE_SLASH         : ret = '/'; break;
            case  KeyEvent.KEYCODE_AT            : ret = '@'; break;
            case  KeyEvent.KEYCODE_PLUS          : ret = '+'; break;
            default : 
                break;
        }
        
        return ret;
    }
    
    /** Standard override to get key-press events. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        
        // ignore menu key
        if ( keyCode == KeyEvent.KEYCODE_MENU )
        {
          return false;
        }
        else if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // The back key is never queued here. Its return value tells the system whether the
            // engine consumed it; when it returns false, the system's own back handling takes
            // over.
            return backKeyPressed();
        }
        
        iPostedKeyDown = true;
        
        // Every other key down is queued and marks iPostedKeyDown, so onKeyUp knows the press
        // already reached the engine. Unmapped keys are still queued, as code 0.
        iAnimationThread.addEvent( new KeybEvent( KEventTypeKey, xlateKeyCode(keyCode) ));
        
        return true;
    }
    
    /** Standard override to get key-up events. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        
        // ignore menu key
        if ( keyCode == KeyEvent.KEYCODE_MENU )
        {
          return false;
        }
        
        // When no key down was queued for this key, a key press is queued first, so the engine
        // always sees a press before the release. The back key takes this path, because onKeyDown
        // hands it to backKeyPressed without setting iPostedKeyDown. Its key up therefore arrives
        // as EKeyEscape press plus release.
        if ( ! iPostedKeyDown )
        {
            iAnimationThread.addEvent( new KeybEvent( KEventTypeKey, xlateKeyCode(keyCode) ));
        }
        // Cleared on every key up, so one key down can pair with only the next key up.
        iPostedKeyDown = false;
        
        iAnimationThread.addEvent( new KeybEvent( KEventTypeKeyUp, xlateKeyCode(keyCode) ));
        
        return true;
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        
        int type = -1;
        
        // getAction() also carries pointer-index bits for multi-touch actions, so only these three
        // exact values match. All other actions, including cancel, are dropped and nothing is
        // queued.
        switch ( aEvent.getAction() )
        {
            case MotionEvent.ACTION_DOWN :
                   type = KEventTypePointerDown;
                   break;
            case MotionEvent.ACTION_UP :
                   type = KEventTypePointerUp;
                   break;
            case MotionEvent.ACTION_MOVE :
                   type = KEventTypePointerDrag;
                   break;
            default : 
                    break;
        }
        
        if ( type >= 0 )
        {
          // Coordinates are truncated to whole pixels; for example, 12.7 becomes 12.
          iAnimationThread.addEvent( new PointerEvent( type, (int)aEvent.getX(), (int)aEvent.getY() ));
        }
        
        // The event is consumed even when nothing was queued.
        return true;
    }
  
    @Override
    public void onWindowFocusChanged(boolean aHasWindowFocus)
    {
        // Focus changes can arrive while no surface exists, and they are simply dropped then.
        if ( iAnimationThread != null )
        {
          iAnimationThread.handleWindowFocusChanged( aHasWindowFocus );
        }
    }
    
    /**
     * wraps the native JNI method
     */
    public int getCurrentDisplayType()
    {
        // Without a thread there is no surface, so EDisplayTypeNoSurface is reported instead of
        // calling into the engine.
        return iAnimationThread == null ? EDisplayTypeNoSurface
                                        : iAnimationThread.JNIGetCurrentDisplayType();
    }

    /**
     * queues an application command for the animation thread.
     */
    public void handleCommand( int aCommand )
    {
        // Commands given while there is no surface are dropped, not held for later.
        if ( iAnimationThread != null )
        {
            iAnimationThread.addEvent( new CommandEvent( aCommand ));
        }
    }

    /**
     * returns the 0, 1 player name as stored.
     * @param aIndex  player index, 0 or 1.
     * @return        the stored name, or an empty string when there is no animation thread.
     */
    public String getPlayerName( int aIndex )
    {
      // The player name slots run in player order, so the index maps straight to the slot.
      return iAnimationThread == null ? new String()
                                      : iAnimationThread.JNIGetStringParam( AnimationThread.EJniStringPlayerName0 + aIndex );
    }

    /**
     * sets the 0, 1 player name.
     * @param aIndex  player index, 0 or 1.
     * @param aName   the new name.
     */
    public void setPlayerName( int aIndex, String aName )
    { 
      // The name is written directly on the calling thread. The world update is then queued so the
      // engine redraws with it on the animation thread.
      iAnimationThread.JNISetStringParam( AnimationThread.EJniStringPlayerName0 + aIndex, aName );
      handleCommand( BackgammonView.EJniAppCmdUpdateWorld );
    }

    /**
     * indicates whether legal moves are to be shown or no.
     * 
     *     @return         0 means don't show.
     */
    public int getShowingLegalMoves()
    {
        // Without a thread this reports 0, meaning don't show.
        return iAnimationThread == null ? 0
                : iAnimationThread.JNIGetIntegerParam( AnimationThread.EJniIntegerLegalMoves );
    }

    /**
     * indicates whether doubled game play is in effect
     * 
     * @return          0 means single play.
     */
    public int getPlayingDoubles()
    {
        // This reads the doubles setting of the game in play, not the next game's setting that
        // startNextGame writes.
        return iAnimationThread == null ? 0
                            : iAnimationThread.JNIGetIntegerParam( AnimationThread.EJniIntegerPlayingDoubles );
    }

    /**
     * to indicate whether the score card is currently on the display.
     * 
     * @return      0 means not on display.
     */
    public int getDisplayingScoreCard()
    {
        // backKeyPressed relies on this flag during game play.
        return iAnimationThread == null ? 0
                    : iAnimationThread.JNIGetIntegerParam( AnimationThread.EJniIntegerDisplayingScore );
    }

    /**
     * to indicate the current colour owning the double cube.
     * 
     * @return      the owner's colour index.
     */
    public int getCurrentOwnerColour()
    {
        return iAnimationThread == null ? 0
              : iAnimationThread.JNIGetIntegerParam( AnimationThread.EJniIntegerCurrentOwnerColour );
    }

    /**
     * to indicate the current index that has been selected in the front menu
     * 
     * @return          the opposition index.
     */
    public int getOppositionIndex()
    {
        return iAnimationThread == null ? 0
                              : iAnimationThread.JNIGetIntegerParam( AnimationThread.EJniIntegerOppositionIndex );
    }

    
    /**
     * method to handle launch of next game
     * 
     *    @param aTeam index of side selected by the player
     *    @param aOpposition index of opposition.
     *    @param aPlayingDoubles 1 if player expects doubles during play.
     * 
     */
    public void startNextGame( int aTeam, int aOpposition, int aPlayingDoubles )
    {
        if ( iAnimationThread != null )
        {
            // Both settings are written directly before the start command is queued. The engine
            // therefore already holds them when it handles EJniAppCmdStartNextGame on the
            // animation thread.
            iAnimationThread.JNISetIntegerParam( AnimationThread.EJniIntegerStartNewGame, aPlayingDoubles );  // always make sure we have latest setting.
            
            // sets the selected side and the opposition.
            iAnimationThread.JNISetIntegerParam2( AnimationThread.EJniIntegerStartNewGame, aTeam, aOpposition );
            
            handleCommand( BackgammonView.EJniAppCmdStartNextGame );
        }
    }

    /**
     * method to handle pause.
     * 
     * @param aPause    true if this is for iconising, false if for resuming.
     */
    public void pauseRequested( boolean aPause )
    {
        if ( iAnimationThread != null )
        {
            iAnimationThread.pauseRequested( aPause );
        }
    }

    /**
     * getter for dialog text.
     * 
     * @return       dialog text as a string.
     */
    public String getDialogText()
    {
        // iDialogText is read straight from the thread's field. Without a thread an empty string
        // is returned.
        return iAnimationThread == null ? new String()
                            : iAnimationThread.iDialogText;
    }

    /**
     * handler for back being pressed. This acts on the following:
     *   - back during game play while the score card is shown.
     *   - back while in the cross-promo display.
     *   
     *   returns true if this is handled by the engine.
     */
    public boolean backKeyPressed()
    {
        boolean ret = false;
        
        // Only game play with the score card shown, and the cross-promo display, take the back
        // key. Every other display returns false, so the system handles back as usual.
        switch ( iAnimationThread.JNIGetCurrentDisplayType() )
        {
            case EDisplayTypeGamePlay :
                // only handled while the score card is shown
                if ( getDisplayingScoreCard() != 0 )
                {
                    // The command is queued, so it takes effect on the animation thread after
                    // events already waiting.
                    iAnimationThread.addEvent( new CommandEvent( EJniAppCmdBack ));
                    ret = true;
                }
                break;
            case EDisplayTypeCrossPromo :
                iAnimationThread.addEvent( new CommandEvent( EJniAppCmdBack ));
                ret = true;
                break;
            default : break;
        }
        
        return ret;
    }
    
    /**
     * Base type of everything queued on the animation thread. The thread tells the kinds apart by
     * iEventType.
     */
    class AppGameEvent
    {
        protected int iEventType;
        
        public AppGameEvent( int aEventType )
        {
            iEventType = aEventType;
        }
        
        public int AppEventType()
        {
            return iEventType;
        }
    }
    
    class PointerEvent extends AppGameEvent
    {
        protected int iX;
        protected int iY;

        public PointerEvent( int aType, int aX, int aY )
        {
            super( aType );
            iX= aX; iY= aY;
        }
    }
    
    
    class KeybEvent extends AppGameEvent
    {
        protected int iKeyCode;

        public KeybEvent( int aType, int aCode )
        {
            super( aType );
            iKeyCode = aCode;
        }
    }
    
    class ResizeViewEvent extends AppGameEvent
    {
        protected int iWidth;
        protected int iHeight;
        
        public ResizeViewEvent( int aWidth, int aHeight )
        {
            super( KEventTypeResizeView );
            iWidth = aWidth;
            iHeight = aHeight;
        }
    }
    
    class CommandEvent extends AppGameEvent
    {
        protected int iAppCommand;
        
        public CommandEvent( int aCmd )
        {
            super( KEventTypeAppCommand );
            iAppCommand = aCmd;
        }
        
    }
}
