package de.elvevio.android.kickitout;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.fyber.Fyber;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nullwire.trace.ExceptionHandler;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.GameManager;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TeamInfoViewProvider;
import de.elvevio.android.kickitout.ui.TutorialOverlay;
import de.elvevio.android.kickitout.ui.ViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.storage.SelectionStoragePaper;
import de.elvevio.android.storage.SelectionStorageSQLite;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import io.paperdb.Paper;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private AudioManager audio;
	protected Team team;
	protected Clan myClan;

	private Handler handlerB = new Handler();
	protected ScheduledExecutorService executor;
	private ScheduledFuture<?> scheduledFuture;

	private boolean connectivityProblems = false;

	private Map<String, BitmapDrawable> bitmapCache=new HashMap<String, BitmapDrawable>();

	private TutorialOverlay tutorialOverlay;
	private int icu;

	private int currentTeamInfoIndex = 0;

	protected List<TeamInfo> teamInfos = Collections.emptyList();

	protected FirebaseAnalytics mFirebaseAnalytics;

	public void tryToRegister(final Button btn, final EditText ev, final String teamname, final String name, 
			final String email, final String password, final int backgroundcolorIndex, final String referralCode,
			final String scenario, final String billingInfoJson, final String firebaseToken) {
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
			@Override
			public void run() {
				try {
					String lang=getResources().getConfiguration().locale.getLanguage().toLowerCase();
					String loginToken=TeamCsvWebservice.getInstance().registerTeam(teamname.trim(), name, email, password, lang, billingInfoJson, referralCode, backgroundcolorIndex, firebaseToken, scenario);
					// Anything other than a 24-character token that does not start with "error"
					// takes this error branch. The reply is then read as colon-separated parts:
					// "<tag>:<type>[:suggest:<list>]".
					if(loginToken==null || loginToken.trim().length()==0 || loginToken.toLowerCase().startsWith("error") || loginToken.trim().length()!=24 ) {
						TextUtils.SimpleStringSplitter splitter=new TextUtils.SimpleStringSplitter(':');
						splitter.setString(loginToken);
						// Skips the leading tag. Only the second part, lowercased, picks the error
						// handling.
						splitter.next();
						String errorType=splitter.next().toLowerCase();
						if("nameexists".equalsIgnoreCase(errorType)) {
							// A name-exists reply offers suggestions only if its third part is
							// "suggest". The fourth part is handed on unchanged to the suggestion
							// dialog.
							if(splitter.hasNext() && "suggest".equalsIgnoreCase(splitter.next().toLowerCase())) {
								final String suggests=splitter.next();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Choosing a suggestion writes it into the team-name field
										// so the user can resend.
										DialogTools.showTeamnameSuggestions(BaseKickitoutActivity.this, suggests, suggestion -> ev.setText(suggestion));
										btn.setEnabled(true);
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Builds the message key from the reply, e.g. "error:foo"
									// looks up "registration_error_foo". If no such string exists,
									// getString(String) returns the key itself.
									DialogTools.showWarning(BaseKickitoutActivity.this, getString("registration_error_"+errorType));
									btn.setEnabled(true);
								}
							});
						}
					} else if ("TOOMANYTEAMS".equals(loginToken.trim())) {
                    	runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								DialogTools.showWarning(BaseKickitoutActivity.this, getString(R.string.registration_error_too_many_teams));
								btn.setEnabled(true);
								
							}
						});
                    } else {
                    	// Here local team data is cleared before the new token is stored. doLogin
                    	// stores first and clears after.
                    	clearInternalTeamData();

                        LoginTokenProvider.saveLoginToken(loginToken);
                        saveTokenForScenario(scenario, loginToken);
                        
                        // handlerB was created with the activity, so this runs on the thread that
                        // built it, not the worker thread.
                        handlerB.post(new Runnable() {
							@Override
							public void run() {
                            	trackRegistration(teamname);
                                Intent i = new Intent(BaseKickitoutActivity.this, KickitoutActivity.class);
                                startActivity(i);
                                finish();
							}
						});                         
                    }
					
				} catch (Exception e) {
					Log.e("register", "Register exception", e);
					// Any failure, including a parse failure of the reply, ends as a connectivity
					// warning. The button is re-enabled so the user can retry.
					showConnectivityWarningUsingHandler();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn.setEnabled(true);
						}
					});
				}
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			if (!(this instanceof TabletActivity)) {
				Intent showTlIntent = new Intent(this, TransferlistActivity.class);
				showTlIntent.putExtra("SHOW_DIALOG", true);
				startActivity(showTlIntent);
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (!(this instanceof TabletActivity)) {
				DialogTools.showMainMenuPopup(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	protected void showFireworksToast() {
			DialogTools.showFireworksToast(this);
	}

	protected void updateTeamInfos() {

		SharedPreferences preferences=getSharedPreferences("KickItOutPrefs", MODE_PRIVATE);
		int mainScreenMode=getMainScreenMode(preferences);
		
		final FrameLayout infoBox = (FrameLayout) findViewById(R.id.infobox_mainnews);
		if(infoBox!=null 
				&& !teamInfos.isEmpty() 
				&& mainScreenMode > 0) {

			// Writes the current list to Paper storage under "teaminfocache" every time the box is
			// refreshed.
			Paper.book().write("teaminfocache", teamInfos);
			
			// Clamps the index when the list has shrunk since the last call, e.g. index 5 with 3
			// entries becomes 2.
			if(currentTeamInfoIndex >= teamInfos.size()) {
				currentTeamInfoIndex = teamInfos.size() - 1;
			}
			final Object key = teamInfos.get(currentTeamInfoIndex).getObject();
			String text = teamInfos.get(currentTeamInfoIndex).getText();
			TeamInfoViewProvider t = null;
			
			t = new TeamInfoViewProvider(key, text, teamInfos.get(currentTeamInfoIndex).getOpt()
					, new TeamInfoViewProvider.NewsClickedListener() {

				@Override
				public void onNewsClicked(Object oo, long teamId) {
					if(oo instanceof Player) {
						Player player = (Player)key;
						
						Intent intent = new Intent(BaseKickitoutActivity.this, PlayerDetailActivity.class);
						intent.setAction(PlayerDetailActivity.PlayerDetailMode.PLM_VIEW.name());
						intent.putExtra("playerId", player.getId());
						BaseKickitoutActivity.this.startActivity(intent);
					} else if(oo instanceof Integer) {
						Integer icon = (Integer)oo;
						if(icon.intValue() == R.drawable.menuicon_messages) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, MessagesActivity.class));
						} else 	if(icon.intValue() == R.drawable.menuicon_play_buddies) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, FriendlyLounges2Activity.class));
                        } else 	if(icon.intValue() == R.drawable.menuicon_play_tournament) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentActivity.class));
                        } else 	if(icon.intValue() == R.drawable.menuicon_league) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentActivity.class));
                        } else 	if(icon.intValue() == R.drawable.kio_champion_trophy) {
                            BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, LeaguesActivity.class));
						} else 	if(icon.intValue() == R.drawable.coach_pullover) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, InventoryActivity.class));
						} else 	if(icon.intValue() == R.drawable.get_ruby) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
						} else 	if(icon.intValue() == R.drawable.secretary_xmas) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, BuddyActivity.class));
						} else 	if(icon.intValue() == R.drawable.clans) {
							BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ClansActivity.class));
						} else 	if(icon.intValue() == R.drawable.buddy_chat) {
						    Team cachedTeam = TeamsCache.getInstance().getCachedTeam(teamId);
							// Falls back to an empty name when the team is not in the cache.
							showBuddyChat(teamId, cachedTeam == null ? "" : cachedTeam.getName());
						}
					} else if(oo instanceof Achievement) {
						BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, AchievementsActivity.class));
					} else if (oo instanceof Team) {
						showOtherTeam(((Team) oo).getId());
					} else if (oo instanceof KioNews) {
						KioNews kn = (KioNews) oo;
						DialogTools.showKioNewsDialog(BaseKickitoutActivity.this, kn);
					} else if (oo instanceof Special) {
						Special s = (Special) oo;
						if (s.isCurrentlyActive()) {
							if ("SHOPITEM_DISCOUNT_PERCENT".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
							} else if ("SHOPITEM_AVAILABILITY".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, ShopActivity.class));
							} else if ("PACK_PURCHASE_REWARD".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, GetPacksActivity.class));
							} else if ("SPECIAL_TOURNAMENT".equalsIgnoreCase(s.getType())) {
								BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, TournamentLoungeActivity.class));
							}

						}
					} else if (oo instanceof Match) {
						BaseKickitoutActivity.this.startActivity(new Intent(BaseKickitoutActivity.this, BeforeMatchActivity.class));
					} else if (oo instanceof Tournament) {
						Intent intent = new Intent(BaseKickitoutActivity.this, TournamentActivity.class);
						intent.putExtra("id", ((Tournament) oo).getId());
						BaseKickitoutActivity.this.startActivity(intent);
					} else if (oo instanceof Scenario) {
						DialogTools.showStartScenarioDialog(BaseKickitoutActivity.this, (Scenario)oo, true, true);
					}

				}

				@Override
				public void onSwitchedNews(int direction) {
					// Wraps around both ends. With 4 entries, index 0 moving -1 goes to 3, and
					// index 3 moving +1 goes to 0.
					currentTeamInfoIndex = currentTeamInfoIndex + direction;
					if(currentTeamInfoIndex < 0) {
						currentTeamInfoIndex = teamInfos.size() - 1;
					}
					if(currentTeamInfoIndex >= teamInfos.size()) {
						currentTeamInfoIndex = 0;
					}
					// animate
					Animation anim = AnimationUtils.loadAnimation(BaseKickitoutActivity.this, direction > 0 ? R.anim.moveoutleft : R.anim.moveoutright);
					// New content is filled only after the slide-out ends, then slid in from the
					// opposite side, so the old text is never replaced mid-animation.
					anim.setAnimationListener(new SimpleAnimationListener() {
						@Override
                        public void onAnimationEnd(Animation animation) {
							updateTeamInfos();
							Animation anim = AnimationUtils.loadAnimation(BaseKickitoutActivity.this, direction > 0 ? R.anim.moveinright : R.anim.moveinleft);
							infoBox.findViewById(R.id.mainnews_inner).startAnimation(anim);
						}
					});
					infoBox.findViewById(R.id.mainnews_inner).startAnimation(anim);
				}
			}, this, currentTeamInfoIndex < teamInfos.size() - 1, currentTeamInfoIndex > 0);
			
			t.fillView(findViewById(R.id.infobox_mainnews));
			GUITools.scaleViewAndChildren(findViewById(R.id.infobox_mainnews).findViewById(R.id.text));
		}
	}

	public void nextDay() {
		executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					TeamCsvWebservice.getInstance().nextDay(LoginTokenProvider.get());
					pollAndHandleEventsNow();
				} catch (ConnectivityException e) {
					showConnectivityWarningUsingHandler();
				}
			}
		});

	}

	/**
	 * @return true if the first active challenge has level 902
	 */
	public boolean isWinter() {
		Challenge c = ChallengesHolder.getInstance().getFirstActiveChallenge();
		return c != null && c.getLevel() == 902;
	}


	@Override
	protected void onPause() {		
		// Unsubscribes before stopping background work. shutdownNow leaves the executor unable to
		// accept new tasks, so work after a resume needs a fresh executor.
		EventMessageQueue.getInstance().setSubscriber(null);
		hideTutorialOverlay();
		
		if(scheduledFuture!=null) {
			scheduledFuture.cancel(true);
		}
		
		if(executor!=null) {
			executor.shutdownNow();
		}
		
		super.onPause();
	}


	protected void hideTutorialOverlay() {
		if(tutorialOverlay!=null) {
			tutorialOverlay.hide();
			// Hiding a visible overlay counts as tutorial progress. Clearing the field makes a
			// second call do nothing.
			getTutorialManager().doTutorialProgress();
			tutorialOverlay = null;
		}
	}

	/**
	 * Looks up a string resource by name and falls back to the name itself. A null name gives "?".
	 */
	public String getString(String key) {
		return getStringDef(key, key);
	}
	
	public String getStringDef(String key, String def) {
		if(key==null) return "?";
		int resId=getResources().getIdentifier(key, "string", getPackageName());
		// getIdentifier returns 0 when no resource of that name exists.
		if(resId==0) return def;
		try {
			return getResources().getString(resId);
		} catch(Resources.NotFoundException e) {
			Log.e("KiO", "resource not found: "+key);
			return "?";
		}
	}


	public Drawable getDrawable(String name) {
		return ViewProvider.getDrawable(name);
	}
	
	public Drawable getDrawable(String name, ImageDownloader.ImageLoaderListener imageLoaderListener) {
		return ViewProvider.getDrawable(name, imageLoaderListener);
	}
	
	/**
	 * Only BitmapDrawable results are cached. Other or null results are looked up again on every
	 * call.
	 */
	public BitmapDrawable getBitmapDrawable(String name) {
		if(bitmapCache.containsKey(name)) {
			return bitmapCache.get(name);
		}
		Drawable res=getDrawable(name);
		if(res instanceof BitmapDrawable) {
			bitmapCache.put(name, (BitmapDrawable)res);
			return (BitmapDrawable) res;
		}
		return null;
	}


	/**
	 * Picks a scale factor from the smaller side only, e.g. 2000x1000 with 500x500 requested gives
	 * round(1000/500) = 2. The result can be 0, e.g. 2000x200 gives round(0.4) = 0. BitmapFactory
	 * treats values below 1 as 1. The requested sizes must be non-zero.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
			int reqWidth, int reqHeight) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig=GUITools.preferredBitmapOptions();
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// The second pass decodes for real, using the computed sample size.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		return BitmapFactory.decodeResource(res, resId, options);
	}


	public void doLogin(final String name, final String pwd) {
		DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), new Runnable() {
			@Override
			public void run() {
				String token=GameManager.login(BaseKickitoutActivity.this, name, pwd);
				handlerB.post(new Runnable() {
					@Override
					public void run() {
						// A login counts as valid only for a 24-character token. Empty, "null" and
						// error replies show the failure toast.
						if(token==null || token.equals("") || token.equals("null") || token.startsWith("error") || token.trim().length()!=24 ) {
							DialogTools.showInfoToast(BaseKickitoutActivity.this, getString(R.string.loginFailure), "Secretary");
						} else {
							Log.i("KiO", "successful login for "+name);

                            LoginTokenProvider.saveLoginToken(token);
                            // A plain login is always stored under the "career" scenario.
                            saveTokenForScenario("career", token);
							
							clearInternalTeamData();
							
							Bundle params = new Bundle();
		    				params.putString(FirebaseAnalytics.Param.METHOD, "login");
		    				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);							
							
							
							Intent i=new Intent(BaseKickitoutActivity.this, KickitoutActivity.class);
			    			startActivity(i);
			    			finish();
			    			
							
						}
					}
				});
			}
		});
	}


	public ISelectionStorage getSelectionStorage() {
		if(isKng()) {
			// Paper storage is keyed by the team's scenario, which is null while no team is
			// loaded.
			return new SelectionStoragePaper(this, team == null ? null : team.getScenario());
		} else {
			return new SelectionStorageSQLite(this);
		}
	}


	/**
	 * Contains blocking loads of clans and the calendar. All UI work is handed to the UI thread at
	 * the end.
	 */
	protected void update() {
		if(team!=null) {
			if(getBooleanSetting("SEND_CRASH_REPORTS")) {
    			// Crash reports are tagged with team id and name only when the user allows sending
    			// them.
    			ExceptionHandler.setExtInfo("teamId:"+Integer.toString(team.getId())+"("+team.getName()+")");
    		}
			// No tutorial on the main, registration and login screens.
			if(!(this instanceof KickitoutActivity) && !(this instanceof RegisterActivity) && !(this instanceof LoginActivity)) {
					handleTutorial();	
			}
			MyPlayersHolder.getInstance().loadIfNeeded();
			icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
			
			// Clans are fetched only when the cache is empty, and never in KNG mode. A failed
			// fetch leaves myClan as whatever the cache yields, possibly null.
			if(ClansHolder.getInstance().getCached().isEmpty() && !isKng()) {
				try {
					ClansHolder.getInstance().update();
				} catch (ConnectivityException e) {
					// ignore
					Log.d("KiO", "could not load clans");
				}
			}
			
			myClan = ClansHolder.getInstance().findClanById(team.getClan());
		}
		if(isKng() && TextUtils.isEmpty(KngCalendar.getInstance().getCalendar())) {
			try {
				KngCalendar.getInstance().update();
			} catch (ConnectivityException e) {
				Log.w("KiO", "could not load calendar");
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(team==null) {		
					// A missing team sends the user to registration. This does not happen while
					// already on registration or login, or after connectivity problems, so an
					// offline start does not look like a missing account.
					if(!(BaseKickitoutActivity.this instanceof RegisterActivity) && !(BaseKickitoutActivity.this instanceof LoginActivity) && !connectivityProblems) {
						Log.e("KiO", "team not loaded, showing registration screen");
						Intent i=new Intent(BaseKickitoutActivity.this, RegisterActivity.class);
		    			startActivity(i);
		    			finish();
					}
				} else {
					updateUI();
				}
			}
		});
	}

	public void useSecretary(final InventoryEntity iec, InventoryEntity injuryDoc) {
		final String def = getString(R.string.secretary_comment_1);
		String msg = def;
		// The default comment is used unless cash exceeds 2,222,222. The third comment and the
		// background activation also need an injury doc.
		if(team.getCash() > 2222222L) {
			msg = getString(R.string.secretary_comment_2);
			if(injuryDoc != null) {
				msg = getString(R.string.secretary_comment_3);
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						// Activates iec only while its opt1 is 0.
						if(iec.getInt("opt1") == 0) {
							Log.d("KiO", "dating secretary...");
							activateInventoryEntity(iec, 0L, false, "");
						}
					}
				});
			}
		}
		
		DialogTools.showSecretaryDialog(this, getString(R.string.secretary), msg);		
	}


	protected void updateUI() {
		try {
			// Needs team to be loaded. update only calls this when team is non-null.
			Fyber.with(getString(R.string.sponsorpayAppId), this).withUserId(Integer.toString(team.getId()))
					.withSecurityToken(getString(R.string.sponsorPaySecret)).start();
		} catch (RuntimeException e) {
			Log.d("KiO", "Exception during start of SponsorPay", e);
		}
			
	}

	public Team getTeam() {
		return team;
	}


}
