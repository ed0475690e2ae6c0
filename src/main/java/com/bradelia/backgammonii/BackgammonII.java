/*
 * Hosts the board view and acts as its link to the platform: pause and resume, certain key
 * presses, menu picks and dialog answers all reach the view as method calls or integer command
 * codes passed to handleCommand. The view calls back through displayDialog and displayMarketPlace.
 * Dialogs are built once by onCreateDialog when showDialog first asks for an id, and
 * onPrepareDialog refreshes them from the view's state before each showing. Starting a new game
 * chains three dialogs: colour, then opponent, then doubles. The choices are held in fields until
 * the last one calls startNextGame, and the native library is loaded when the class initializes.
 */
package com.bradelia.backgammonii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class BackgammonII extends Activity
{
	/**
	 * Dialog ids run from 0 to 15 with no gaps, and onSaveInstanceState removes every id below
	 * KLastDialogId. A new id must stay below KLastDialogId, and KLastDialogId must be raised to
	 * one past it, or that dialog will survive the removal loop.
	 */
	public static final int KDialogIdVersionDetails = 0;
	public static final int KDialogIdPlayerName = 1;
	public static final int KDialogIdResignGame = 2;
	public static final int KDialogIdGameOver = 3;
	public static final int KDialogIdResumeGame = 4;
	public static final int KDialogIdNextGame = 5;
	public static final int KDialogIdNextGameOpposition = 6;
	public static final int KDialogIdShowLegalMoves = 7;
	public static final int KDialogIdConfirmResetScore = 8;
	public static final int KDialogIdPlayerDoubles = 9;
	public static final int KDialogIdOppositionDoublesPlayer = 10;
	public static final int KDialogIdAcceptsDoubles = 11;
	public static final int KDialogIdDeclinesDoubles = 12;
	public static final int KDialogIdPipCount = 13;
	public static final int KDialogIdNextGamePlayDoubles = 14;
	public static final int KDialogIdPlayerNameList = 15;
	public static final int KLastDialogId = 16;
	
	/**
	 * Filled, in major, minor, build order, into the three integer slots of the version dialog's
	 * format string.
	 */
	private static final int KAppMajorVersion = 4;
	private static final int KAppMinorVersion = 0;
	private static final int KAppBuild = 2;
	
	/**
	 * Indexed by the aAppType that displayMarketPlace receives, so the nine entries give valid
	 * indexes 0 to 8.
	 */
	private static final int[] KCrossPromoApps = {R.string.r_string_cross_promo_app_1, R.string.r_string_cross_promo_app_2, R.string.r_string_cross_promo_app_3,
												  R.string.r_string_cross_promo_app_4, R.string.r_string_cross_promo_app_5, R.string.r_string_cross_promo_app_6,
												  R.string.r_string_cross_promo_app_7, R.string.r_string_cross_promo_app_8, R.string.r_string_cross_promo_app_9};
	
	/**
	 * Set in onCreate and used by every other method without a null check, so none of them may run
	 * before onCreate.
	 */
	private BackgammonView iAppView;

	/**
	 * Set when a key press goes to the view, so the matching release goes there too. There is one
	 * flag, not one per key: if two forwarded keys overlap, the first release clears it and the
	 * second release goes to the default handling.
	 */
	private boolean iDispatchedKeyToView;
	/**
	 * Index of the player whose name the name dialog edits. It is set by displayDialog or by the
	 * row picked in the player list.
	 */
	private int iDialogParam;
	/**
	 * iPlayerTeam is the colour row picked (0 or 1); iOppositionTeam is the opponent row plus one
	 * (1 to 7). Both are read only when the doubles dialog calls startNextGame.
	 */
	private int iPlayerTeam, iOppositionTeam;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        iDispatchedKeyToView = false;
        iAppView = findViewById(R.id.backgammonView);
        // Hands the view this activity so it can later call displayDialog and displayMarketPlace.
        iAppView.setActivityView(this);
    }
       
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// Tells the view to pause; onResume sends false to undo it.
    	iAppView.pauseRequested(true);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	iAppView.pauseRequested(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean ret = false;
    	// The view gets the first chance at Back and returns true if it used the key, for example
    	// to leave a sub-screen. If it returns false, the activity closes and the key is reported
    	// as handled.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		ret = iAppView.backKeyPressed();
    		if (ret == false)
    		{
    			finish();
    			ret = true;
    		}
    	}
    	else if (keyCode >= KeyEvent.KEYCODE_0 && 
    			 keyCode <= KeyEvent.KEYCODE_9)
    	{
    		iDispatchedKeyToView = true;
    		ret = iAppView.onKeyDown(keyCode, event);
    	}
    	else if (keyCode >= KeyEvent.KEYCODE_A && 
    			 keyCode <= KeyEvent.KEYCODE_Z)
    	{
    		iDispatchedKeyToView = true;
    		ret = iAppView.onKeyDown(keyCode, event);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_POUND)
    	{
    		iDispatchedKeyToView = true;
    		ret = iAppView.onKeyDown(keyCode, event);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_STAR)
    	{
    		iDispatchedKeyToView = true;
    		ret = iAppView.onKeyDown(keyCode, event);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_DEL)
    	{
    		iDispatchedKeyToView = true;
    		ret = iAppView.onKeyDown(keyCode, event);
    	}
		else
		{
			// Any other key, volume included, gets the default activity handling and leaves the
			// flag untouched.
			ret = super.onKeyDown(keyCode, event);
		}
        return ret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	boolean ret = false;
    	
    	// The flag is cleared before forwarding, so each forwarded press is paired with one
    	// forwarded release.
    	if (iDispatchedKeyToView == true)
    	{
    		iDispatchedKeyToView = false;
    		ret = iAppView.onKeyUp(keyCode, event);
    	}
    	else
    	{
    		ret = super.onKeyUp(keyCode, event);
    	}
    	return ret;
    }
        
    @Override
    public Dialog onCreateDialog(int aDialogId)
    {
    	// An id without a case here yields null.
    	Dialog dlg = null;
    	switch(aDialogId)
    	{
    		case KDialogIdVersionDetails:
    		{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		    	// Like every dialog here except the name entry, this one sets cancelable to false,
		    	// so Back cannot close it and the player must press a button.
		    	builder.setTitle(R.string.r_string_version_dialog_title)
		    		   .setMessage(String.format(getResources().getText(R.string.r_string_version_dialog_info).toString(),KAppMajorVersion,KAppMinorVersion,KAppBuild))
		          	   .setCancelable(false)
		          	   .setNegativeButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
		          	   {
		           		   public void onClick(DialogInterface aDialog, int aId) 
		           		   {
		           			   aDialog.cancel();
		           		   }
		           	   });
		    	dlg = builder.create();
    			break;
    		}
    		
	    	case KDialogIdResignGame:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_string_resign_game_title)
		    		   .setMessage(R.string.r_string_resign_game_message)
		     		   .setCancelable(false)
		     		   .setPositiveButton(R.string.r_cmd_yes, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aButton) 
		      			   {
		      				   // Yes and No send the play and cancel next game commands to the
		      				   // view, which then acts on the resign choice.
		      				   iAppView.handleCommand(BackgammonView.EJniAppCmdPlayNextGame);
		      				   aDialog.cancel();
		      			   }
		      		   })
		      		   .setNegativeButton(R.string.r_cmd_no, new DialogInterface.OnClickListener() 
		      		   {
		       			   public void onClick(DialogInterface aDialog, int aButton) 
		       			   {
		       				   iAppView.handleCommand(BackgammonView.EJniAppCmdCancelNextGame);
		       				   aDialog.cancel();
		       			   }
		       		   });
		    	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdResumeGame:
	    	{	    		
	    		// Row 0 is preselected, and onPrepareDialog checks row 0 again before each
	    		// showing, so an earlier pick is never remembered.
	    		CharSequence resumeChoices[] = new CharSequence[] {getString(R.string.r_resume_game_dialog_from_displayed_pos), getString(R.string.r_resume_game_dialog_after_all_moves)};
        		
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                             
                builder.setTitle(R.string.r_resume_game_dialog_from)
                		.setCancelable(false)
                		.setSingleChoiceItems(resumeChoices, 0, new DialogInterface.OnClickListener()
                		{
                			public void onClick(DialogInterface aDialog, int aButton) 
                			{
                				// Row 0 resumes from the displayed position, row 1 after all moves.
                				if (aButton == 0)
                				{
                					iAppView.handleCommand(BackgammonView.EJniAppCmdResumeFromDisplayedPos);
                				}
                				else
                				{
                    				iAppView.handleCommand(BackgammonView.EJniAppCmdResumeAfterAllMoves);
                					
                				}
                				aDialog.cancel();
                			}
                		});
                dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdGameOver:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_string_highscore_game_over)
		    		   .setMessage(R.string.r_string_highscore_game_over_general)
		     		   .setCancelable(false)
		     		   .setNegativeButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aId) 
		      			   {
		      				   iAppView.handleCommand(BackgammonView.EJniAppCmdNextGameAfterDialog);
		      				   aDialog.cancel();
		      			   }
		      		   });
		     	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdNextGame:
	    	{
	    		// Row 0 is the home colour and row 1 the opposition. The row number is stored as
	    		// iPlayerTeam.
	    		CharSequence selectColourChoices[] = new CharSequence[] {getString(R.string.r_string_home_team_name), getString(R.string.r_string_opposition_team_name)};
	    		
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setTitle(R.string.r_new_session_colour_dialog_title)
	            		.setCancelable(false)
	            		.setSingleChoiceItems(selectColourChoices, 0, new DialogInterface.OnClickListener()
	            		{
	            			public void onClick(DialogInterface aDialog, int aButton) 
	            			{
	            				// The choice is stored and the opponent dialog is opened straight
	            				// away. This dialog is kept cached and only its checked row is
	            				// refreshed in onPrepareDialog.
	            				iPlayerTeam = aButton;
	            				aDialog.cancel();
	    	            		showDialog(BackgammonII.KDialogIdNextGameOpposition);
	            			}
	            		});
	            dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdNextGameOpposition:
	    	{	    		
	    		// Seven rows: six pair player names 1 to 6 with a level label, and the seventh
	    		// shows name 7 alone. The names are read only when the dialog is built, so the
	    		// dialog is removed after each pick so that renamed players appear next time.
	    		CharSequence newGameChoices[] = new CharSequence[] {String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(1),getResources().getText(R.string.r_string_beginner).toString()), 
	            		  									  	  String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(2),getResources().getText(R.string.r_string_novice).toString()),
	            		  									  	  String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(3),getResources().getText(R.string.r_string_amateur).toString()), 
	            		  									  	  String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(4),getResources().getText(R.string.r_string_intermediate).toString()), 
	            		  									  	  String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(5),getResources().getText(R.string.r_string_difficult).toString()),
	            		  									  	  String.format(getResources().getText(R.string.r_string_name_level_fmt_str).toString(), iAppView.getPlayerName(6),getResources().getText(R.string.r_string_expert).toString()),
	            		  									  	  iAppView.getPlayerName(7)};
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setTitle(R.string.r_new_session_against_dialog_title)
	            		.setCancelable(false)
	                    .setSingleChoiceItems(newGameChoices, 0, new DialogInterface.OnClickListener()
	                    {
	                    	public void onClick(DialogInterface aDialog, int aButton) 
	                    	{
	                    		// Rows are zero based but opponents start at 1, so the first row
	                    		// (name 1, beginner) stores 1 and the last row stores 7.
	                    		iOppositionTeam = aButton+1;
	                    		aDialog.cancel();
		                		removeDialog(BackgammonII.KDialogIdNextGameOpposition);
		                		// The doubles dialog is the last step, and its click starts the
		                		// game.
		                		showDialog(BackgammonII.KDialogIdNextGamePlayDoubles);
	                    	}
	                    });
	            dlg = builder.create();
	    		break;
	    	}	   
	    	
	    	case KDialogIdShowLegalMoves:
	    	{
        		// Row 0 is No and row 1 is Yes. onPrepareDialog checks the row given by
        		// getShowingLegalMoves.
        		CharSequence showMovesChoices[] = new CharSequence[] {getString(R.string.r_cmd_no), getString(R.string.r_cmd_yes)};

        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		
        		builder.setTitle(R.string.r_cmd_show_legal_moves)
        				.setCancelable(false)
        				.setSingleChoiceItems(showMovesChoices, 0, new DialogInterface.OnClickListener()
        				{
        					public void onClick(DialogInterface aDialog, int aButton) 
        					{
        						// The two rows map onto adjacent view commands: "No" at row 0
        						// sends the legal moves off command and "Yes" at row 1 the on
        						// command, so the order of showMovesChoices must not change.
        						iAppView.handleCommand(BackgammonView.EJniAppCmdShowLegalMovesOff + aButton);
        						aDialog.cancel();
        					}
        				});
        		dlg = builder.create();
	    		break;
	    	}	    	
	    	
	    	case KDialogIdConfirmResetScore:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_reset_score_dialog_title)
		    		   .setMessage(R.string.r_reset_score_dialog_info)
		     		   .setCancelable(false)
		     		   .setPositiveButton(R.string.r_cmd_yes, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aButton) 
		      			   {
		      				   iAppView.handleCommand(BackgammonView.EJniAppCmdResetScoreCard);
		      				   aDialog.cancel();
		      			   }
		      		   })
		       		   .setNegativeButton(R.string.r_cmd_no, new DialogInterface.OnClickListener() 
		       		   {
		       			   public void onClick(DialogInterface aDialog, int aButton) 
		       			   {
		       				   aDialog.cancel();
		       			   }
		       		   });
		    	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdPlayerDoubles:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	// The message set here is shown only if getDialogText returns null when
		    	// onPrepareDialog runs; otherwise the view's text replaces it.
		    	builder.setTitle(R.string.r_player_doubling_dialog_title)
		    		   .setMessage(R.string.r_player_doubling_dialog_title)
		     		   .setCancelable(false)
		     		   .setPositiveButton(R.string.r_cmd_yes, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aButton) 
		      			   {
		      				   // Only Yes sends a command; No closes the dialog and the view hears
		      				   // nothing.
		      				   iAppView.handleCommand(BackgammonView.EJniAppCmdPlayerConfirmedDouble);
		      				   aDialog.cancel();
		      			   }
		      		   })
		       		   .setNegativeButton(R.string.r_cmd_no, new DialogInterface.OnClickListener() 
		       		   {
		       			   public void onClick(DialogInterface aDialog, int aButton) 
		       			   {
		       				   aDialog.cancel();
		       			   }
		       		   });
		    	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdOppositionDoublesPlayer:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_player_doubling_dialog_title)
		    		   .setMessage(R.string.r_player_doubling_dialog_title)
		     		   .setCancelable(false)
		     		   .setPositiveButton(R.string.r_cmd_yes, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aButton) 
		      			   {
		      				   // Yes and No here each send their own command, so the view learns
		      				   // the player's answer either way.
		      				   iAppView.handleCommand(BackgammonView.EJniAppCmdPlayerAcceptsDouble);
		      				   aDialog.cancel();
		      			   }
		      		   })
		       		   .setNegativeButton(R.string.r_cmd_no, new DialogInterface.OnClickListener() 
		       		   {
		       			   public void onClick(DialogInterface aDialog, int aButton) 
		       			   {
		       				   iAppView.handleCommand(BackgammonView.EJniAppCmdPlayerDeclinesDouble);
		       				   aDialog.cancel();
		       			   }
		       		   });
		    	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdAcceptsDoubles:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_player_doubling_dialog_title)
		    		   .setMessage(R.string.r_player_doubling_dialog_title)
		     		   .setCancelable(false)
		     		   .setNegativeButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aId) 
		      			   {
		      					// OK tells the view that the player has seen the acceptance, so it
		      					// can carry on.
		      					iAppView.handleCommand(BackgammonView.EJniAppCmdAcceptsDoubleAlertComplete);
			      				aDialog.cancel();
		      			   }
		      		   });
		     	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdDeclinesDoubles:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	builder.setTitle(R.string.r_player_doubling_dialog_title)
		    		   .setMessage(R.string.r_player_doubling_dialog_title)
		     		   .setCancelable(false)
		     		   .setNegativeButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aId) 
		      			   {
		      					iAppView.handleCommand(BackgammonView.EJniAppCmdDeclinesDoubleAlertComplete);
			      				aDialog.cancel();
		      			   }
		      		   });
		     	dlg = builder.create();
	    		break;
	    	}

	    	case KDialogIdPipCount:
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	// Has no command of its own; the count text comes from the view through
		    	// onPrepareDialog.
		    	builder.setTitle(R.string.r_pip_count_dialog_title)
		    		   .setMessage(R.string.r_pip_count_dialog_title)
		     		   .setCancelable(false)
		     		   .setNegativeButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
		     		   {
		      			   public void onClick(DialogInterface aDialog, int aId) 
		      			   {
		      				   aDialog.cancel();
		      			   }
		      		   });
		     	dlg = builder.create();
	    		break;
	    	}
	    	
	    	case KDialogIdNextGamePlayDoubles:
	    	{
		    	// Row 0 is No and row 1 is Yes, so the row number is passed as the doubles flag.
		    	CharSequence playDoublesChoices[] = new CharSequence[] {getString(R.string.r_string_newgame_doubles_no), getString(R.string.r_string_newgame_doubles_yes)};
	    		
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setTitle(R.string.r_play_doubles_dialog_title)
	            		.setCancelable(false)
	            		.setSingleChoiceItems(playDoublesChoices, 0, new DialogInterface.OnClickListener()
	            		{
	            			public void onClick(DialogInterface aDialog, int aButton) 
	            			{
	            				// Passes all three choices of the new-game chain: colour row,
	            				// opponent 1 to 7, and doubles 0 or 1. For example, home colour,
	            				// first opponent and doubles on give startNextGame(0, 1, 1).
	            				iAppView.startNextGame(iPlayerTeam,iOppositionTeam,aButton);
	            				aDialog.cancel();
	            			}
	            		});
	            dlg = builder.create();
	    		break;
	    	}

	    	case KDialogIdPlayerNameList:
	    	{
		    	// Eight names, indexes 0 to 7. The tapped row becomes iDialogParam, and the list
		    	// is removed before the name dialog opens so that the names are read again next
		    	// time.
		    	CharSequence playerNamesList[] = new CharSequence[] {iAppView.getPlayerName(0),iAppView.getPlayerName(1), iAppView.getPlayerName(2), iAppView.getPlayerName(3), iAppView.getPlayerName(4), iAppView.getPlayerName(5), iAppView.getPlayerName(6), iAppView.getPlayerName(7)};

	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setTitle(R.string.r_cmd_players)
	    		.setCancelable(false)
	    		.setItems(playerNamesList, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface aDialog, int aButton) 
	    			{
	    				iDialogParam = aButton;
	    				aDialog.cancel();
	    				removeDialog(KDialogIdPlayerNameList);
	    				showDialog(KDialogIdPlayerName);
	    			}
	    		});
	    		dlg = builder.create();
	    		break;
	    	}

	    	case KDialogIdPlayerName:
	    	{
	    		// Kept final so that the OK handler can reach the same inflated text field that
	    		// onPrepareDialog fills.
	    		final View textEntryView = LayoutInflater.from(BackgammonII.this).inflate(R.layout.player_name, null);

	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    		builder.setTitle(R.string.r_string_person_name_dialog_prompt)
	    		.setView(textEntryView)
	    		.setPositiveButton(R.string.r_cmd_ok, new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface aDialog, int aButton) 
	    			{
	    				EditText input = textEntryView.findViewById(R.id.playername_edit);

	    				// The text is passed to the view exactly as typed, with no check in this
	    				// class.
	    				iAppView.setPlayerName(iDialogParam,input.getText().toString());
	    				aDialog.cancel();
	    			}
	    		})
	    		.setNegativeButton(R.string.r_cmd_cancel, new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface aDialog, int aButton) 
	    			{
	    				aDialog.cancel();
	    			}
	    		});
	    		dlg = builder.create();
	    		break;
	    	}
    	}
    	return dlg;
    }

    @Override
    protected void onPrepareDialog(int aDialogId, Dialog aDialog) 
    {
       // Runs before every showing, cached or new, which is why state that changes between
       // showings is set here and not in onCreateDialog.
       super.onPrepareDialog(aDialogId, aDialog);
       String text;
       
       switch(aDialogId)
       {
       	case KDialogIdPlayerDoubles:
       	case KDialogIdOppositionDoublesPlayer:
       	case KDialogIdGameOver:
       	case KDialogIdAcceptsDoubles:
       	case KDialogIdDeclinesDoubles:
       	case KDialogIdPipCount:
       	{
			// All six dialogs take their message from the view at the moment they are shown.
			text = iAppView.getDialogText();
       		if (text != null)
       		{
       			((AlertDialog)aDialog).setMessage(text);
       		}
       		break;
       	}
       	
       	case KDialogIdPlayerName:
       	{
	   		// Fills the field with the chosen player's current name and selects all of it, so
	   		// typing replaces the name instead of adding to it.
	   		EditText editText = aDialog.findViewById(R.id.playername_edit);

	   		editText.setText(iAppView.getPlayerName(iDialogParam));
	   		editText.selectAll();
       		break;
       	}
       	
       	case KDialogIdNextGameOpposition:
       	{
       		((AlertDialog)aDialog).getListView().setItemChecked(iAppView.getOppositionIndex(), true);
       		break;
       	}

       	case KDialogIdShowLegalMoves:
       	{
       		((AlertDialog)aDialog).getListView().setItemChecked(iAppView.getShowingLegalMoves(), true);
       		break;
       	}    	
       	
       	case KDialogIdResumeGame:
       	{
       		((AlertDialog)aDialog).getListView().setItemChecked(0, true);
       		break;
       	}    	
       	
       	case KDialogIdNextGamePlayDoubles:
       	{
       		((AlertDialog)aDialog).getListView().setItemChecked(iAppView.getPlayingDoubles(), true);
       		break;
       	}    	
       	
       	case KDialogIdNextGame:
       	{
       		((AlertDialog)aDialog).getListView().setItemChecked(iAppView.getCurrentOwnerColour(), true);
       		break;
       	}    	
       }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Removes each id from 0 to KLastDialogId minus one, so every dialog is built fresh after
		// the activity is restored.
		int i;
		
		// Dialogs are dropped here and rebuilt when next shown
		for (i=0; i<BackgammonII.KLastDialogId; i++)
		{
			removeDialog(i);
		}
	}
	
	public void displayDialog(int aDialogIndex, int aParam)
	{
		// Stored before showing, so the name dialog reads the player index passed in here.
		iDialogParam = aParam;
		showDialog(aDialogIndex);
	}
	
	public void displayMarketPlace(int aAppType, int aAppIndex)
	{
		// The engine hands the tapped cross-promo line, 0 to 8, in aAppType; the store is searched
		// for that app's name.
		try
		{
			// The app name is URI-encoded so that spaces and symbols survive the query string. An
			// aAppType outside 0 to 8 throws an index error, which is not caught here.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(getString(KCrossPromoApps[aAppType])))));
		}
		catch (ActivityNotFoundException e)
		{
			// No store on this device
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// Returns true with an empty menu; the items are added in onPrepareOptionsMenu each time
    	// the menu opens.
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	super.onPrepareOptionsMenu(menu);
    	// The menu is rebuilt from scratch on every opening, as it depends on the view's current
    	// screen. Returning false hides the menu on any screen other than game play or cross-promo.
    	menu.clear();
    	boolean ret = true;

    	switch (iAppView.getCurrentDisplayType())
    	{
    		case BackgammonView.EDisplayTypeGamePlay:
    		{
    			// While the score card is showing, only Reset and Back are offered.
    			if (iAppView.getDisplayingScoreCard() != 0)
    			{
		    		// Item ids are command codes for the view; Reset opens a confirmation dialog
		    		// first, and that dialog sends the reset command only when the player answers Yes.
		    		menu.add(0, BackgammonView.EJniAppCmdResetScoreCard, 0, R.string.r_cmd_reset).setIcon(R.drawable.reseticon);
		    		menu.add(0, BackgammonView.EJniAppCmdBack, 0, R.string.r_cmd_back).setIcon(R.drawable.backicon);
    			}
    			else
    			{
		    		menu.add(0, BackgammonView.EJniAppCmdShowLastMove, 0, R.string.r_cmd_show_last_move).setIcon(R.drawable.lasticon);
		    		menu.add(0, BackgammonView.EJniAppCmdShowLegalMoves, 0, R.string.r_cmd_show_legal_moves).setIcon(R.drawable.tickicon);
		    		// Double appears only in games started with doubles on.
		    		if (iAppView.getPlayingDoubles() != 0)
		    		{
			    		menu.add(0, BackgammonView.EJniAppCmdDouble, 0, R.string.r_cmd_double).setIcon(R.drawable.doubleicon);
		    		}
		    		menu.add(0, BackgammonView.EJniAppCmdShowScore, 0, R.string.r_cmd_score).setIcon(R.drawable.scoreicon);
		    		menu.add(0, BackgammonView.EJniAppCmdShowPipCount, 0, R.string.r_cmd_pip_count).setIcon(R.drawable.pipicon);
		    		menu.add(0, BackgammonView.EJniAppCmdPlayerName, 0, R.string.r_cmd_player_name).setIcon(R.drawable.nameicon);
		    		menu.add(0, BackgammonView.EJniAppCmdVersionDetails, 0, R.string.r_cmd_version).setIcon(R.drawable.versionicon);
    			}
	    		break;
    		}
    		
    		case BackgammonView.EDisplayTypeCrossPromo:
    		{
	    		menu.add(0, BackgammonView.EJniAppCmdBack, 0, R.string.r_cmd_back).setIcon(R.drawable.backicon);
	    		break;
    		}
    		
    		default:
    		{
    			ret = false;
    			break;
    		}
    	}
    	
    	return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean ret = true;

        // Most menu item ids are passed straight to the view as command codes
        switch (item.getItemId()) 
        {
        	// These eight ids are forwarded unchanged. The two groups do the same thing and are
        	// kept apart only as written.
        	case BackgammonView.EJniAppCmdBack:
        	case BackgammonView.EJniAppCmdCrossPromo:
        	case BackgammonView.EJniAppCmdNextGame:
        	case BackgammonView.EJniAppCmdShowLastMove:
        	{
        		iAppView.handleCommand(item.getItemId());
        		break;
        	}
        	
        	case BackgammonView.EJniAppCmdUndoCurrentMove:
        	case BackgammonView.EJniAppCmdDouble:
        	case BackgammonView.EJniAppCmdShowScore:
        	case BackgammonView.EJniAppCmdShowPipCount:
        	{
        		iAppView.handleCommand(item.getItemId());
        		break;
        	}
        	
            // These four open a dialog instead of sending a command; the dialog's answer later
            // sends any command.
            case BackgammonView.EJniAppCmdVersionDetails:
            {
            	showDialog(KDialogIdVersionDetails);
                break;
            }
            
            case BackgammonView.EJniAppCmdPlayerName:
            {
            	showDialog(KDialogIdPlayerNameList);
                break;
            }
            
            case BackgammonView.EJniAppCmdShowLegalMoves:
            {
            	showDialog(KDialogIdShowLegalMoves);
                break;
            }
            
            case BackgammonView.EJniAppCmdResetScoreCard:
            {
            	showDialog(KDialogIdConfirmResetScore);
                break;
            }
        	
        	default:
        	{
        		// Ids not known here get the default activity handling, which also decides the
        		// return value.
        		ret = super.onOptionsItemSelected(item);  
        		break;
        	}
        }
        return ret;
    }
       
	static 
	{
    	// Loaded when the class is first used, before onCreate runs; if the library cannot be
    	// found, class setup fails.
    	System.loadLibrary("backgammonii");
	}
}
