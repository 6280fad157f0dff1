package de.elvevio.android.kickitout;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.fyber.user.User;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PlayerSearchParams;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.TransferlistEntry;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.simulation.SpecialistRating;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.kickitout.webservice.TransferCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public abstract class BaseKickitoutActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	protected Clan myClan; 
	
	private String advertisingId;
	protected FirebaseAnalytics mFirebaseAnalytics; 
	protected GameState gameState;
	protected BasePaymentManager paymentManager;

    /**
     * The singleton is captured once, when the activity is created.
     */
    protected final TournamentState tournamentState = TournamentState.getInstance();
    
    
    public void showOfferwall() {
    	
    	String userCookieKey = getStringSetting("fyber_legal_hint_shown_2018",null);
    	
		// Only accepting stores the timestamp. After a deny the hint is shown again on the next
		// call, and the offer wall opens only after an accept.
		if (userCookieKey == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView inflated = new TextView(this);

			
			SpannableString ss = new SpannableString(getText(R.string.fyber_legal_hint));
			Linkify.addLinks(ss, Linkify.WEB_URLS);
			inflated.setText(ss);
			inflated.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			View view = inflated;
			
			builder.setView(view).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	setStringSetting("fyber_legal_hint_shown_2018", Long.toString(new Date().getTime()));
			        User.setGdprConsent(true, BaseKickitoutActivity.this);
					showSponsorpayOfferWall();
				}
			})
			.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        User.setGdprConsent(false, BaseKickitoutActivity.this);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else {
			showSponsorpayOfferWall();
		}	
    }
    

    
    public MatchPairingStats getHistory(int teamId, int teamId2) {

        try {

            // Returns null after a connectivity failure, once the warning is shown.
            final MatchPairingStats pairingStats = MatchCsvWebservice.getInstance().getPairingStats(teamId, teamId2);

            return pairingStats;
        }
        catch (ConnectivityException e) {
            showConnectivityWarningUsingHandler();
        }
        return null;
    }

    
    
    public Bitmap generateBarCode(String content) {  
        Writer writer = new QRCodeWriter();
        try {
        	int size = 350;
        	
        	Bitmap bitmap = null;
            // The image is a fixed 350x350. Each module is copied with setPixel, 122,500 calls,
            // with x = i and y = j matching the matrix. Returns null if encoding fails.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
        	Log.w("KiO","could not generate QR code: ",e);
            return null;
        }
	}

    
	/**
	 * Returns false for null data or an empty signature, but throws a RuntimeException when the
	 * signature does not match. Callers have to handle both outcomes.
	 */
	public boolean verifyPurchase(String base64PublicKey, String data, String signature) {
		
		if (data == null) {
			Log.e(this.getClass().getSimpleName(), "data is null");
			return false;
		}
		if (TextUtils.isEmpty(signature)) {// an empty signature cannot be checked
			Log.e(this.getClass().getSimpleName(), "signature is empty");
			return false;
		}
		/* Verification */
		PublicKey key = Security.generatePublicKey(base64PublicKey);
		if (!Security.verify(key, data, signature)) {
			throw new RuntimeException("payment signature does not match data: "+data);
		}
		Log.i(this.getClass().getSimpleName(), "signature check: valid");
		return true;
	}

	
	

	/**
	 * forwards the given orderId and articleId of an in app payment to the server for activation
	 * @param orderId
	 * @param articleId
	 * @param signature
	 */
	 public boolean finishPaymentOnServer(String orderId, String articleId, String signature) {
		Log.d("KiO","PURCHASED:  orderId="+orderId+", articleId="+articleId);
		Log.i("KiO","activating extension via in app payment: "+articleId);
		boolean ret;
		int result;
		String cmd = "purchase,"+articleId+","+orderId+","+signature;
		int attemptCount = 0;
		// The call is retried only on ConnectivityException, at most 3 times, sleeping 30 s after
		// every failure, including the last. This blocks the calling thread for over 90 s in the
		// worst case. An interrupt only cuts the current sleep short.
		do {
			try {
				result = TeamCsvWebservice.getInstance().extend(LoginTokenProvider.get(), cmd,KickItOutApplication.getInstance().getAndroidId(), getResources().getConfiguration().locale.getCountry());
			} catch (ConnectivityException e) {
				Log.w("KiO", "Connectivity problem, retrying...");
				attemptCount++;
				try {Thread.sleep(30*1000);} catch (InterruptedException ie) {}
				result = -1;
			}			
		}
		while (result == -1 && attemptCount < 3);
		
		// A result above 0 means success, 0 means a server error and -1 means every attempt failed
		// to connect. Both failure kinds record the orderId as a failure.
		if (result > 0) {
			ret = true;
			Log.i("KiO","activating extension: success");
			gameState.extensionActivationSuccess = orderId;
			pollAndHandleEventsNow();
			
		}else{
			ret = false;
			if (result < 0) {
				Log.e("KiO","activating extension: connectivity error. Please contact support@game-support.example!");
				gameState.extensionActivationFailure = orderId;
			}else{
				Log.e("KiO","activating extension: error");
				gameState.extensionActivationFailure = orderId;
			}
			
		}
		
		return ret;
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public BasePaymentManager getPaymentManager() {
		return paymentManager;
	}

	public int findLeagueIdByDefinition(String definition, int value1, int value2) {
		try {
			// Takes the first league found. Returns 0 both when none matches and on a connectivity
			// failure.
			List<League> leagues = TournamentCsvWebservice.getInstance().getLeagues(definition, 0, value1, value2);
			if (leagues.size() == 0)
				return 0;
			return leagues.get(0).getId();
		} catch (ConnectivityException e) {
			showConnectivityWarningUsingHandler();
			return 0;
		}
	}

	protected Player findCurrentlySetupPlayer(Vector2 position) {
		int playerId = CurrentSetupHolder.findPlayerOnPos(position);
		return MyPlayersHolder.getInstance().findCachedPlayer(playerId);
	}

	public int calculateNewSpecialistRating(Map<Player, Vector2> setup, String tactics) {
		return SpecialistRating.calculate(setup, tactics);
	}

	/**
	 * Worked example of the capped sum: cat 100, header 200, crossing 300, man-marking 300,
	 * defender 400, counter 250, playmaker 0. Header/crossing gives min(200,300)/2 = 100;
	 * man-marking is capped at 550-400 = 150; counter is capped at 200. The sum of 450 is capped
	 * at 400, and (100+400+50)/95 = 5 in integer division. Adding 50 rounds the division by 95 to
	 * the nearest whole number. With no rated players the result is 50/95 = 0.
	 */
	@Deprecated
	public int calculateSpecialistRating(Vector2[] positions, String tactics) {
		int catRating = 0;
		int headerRating = 0;
		int crossingRating = 0;
		int manMarkingRating = 0;
		int defenderRating = 0;
		int counterRating = 0;
		int playmakerRating = 0;
		for (Vector2 position : positions) {
			Player player = findCurrentlySetupPlayer(position);
			if (player != null) {
				int quality = (int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, player, position));
				// The cat check needs exactly x == 0 and y at or below -1.
				if (player.isCatSpecialist() && (position.y <= -1.0 && position.x == 0.0)) {
					catRating += quality;
				}
				if (player.isHeaderSpecialist() && Math.abs(position.x) <= 0.3f && position.y > -1.0) {
					headerRating += quality;
				}
				if (player.isCrossingSpecialist() && position.x != 0.0) {
					crossingRating += quality;
				}
				if (player.isManToManMarkerSpecialist() && position.y < 0.0) {
					manMarkingRating += quality;
				}
				if (player.isDefender()) {
					defenderRating += quality;
				}
				// At y >= 0.5 the full quality counts; between 0.25 and 0.5 half counts, truncated
				// by integer division.
				if (player.isCounterAce() && position.y >= 0.25) {
					if (position.y >= 0.5)
						counterRating += quality;
					else
						counterRating += quality / 2;
				}
				// This check must stay last because it halves the local quality in place. The
				// halvings apply together, so a DEF_MIDFIELD playmaker wider than 0.5 adds only a
				// quarter.
				if (player.isPlaymaker() && position.y < 0.5 && position.y > -0.5) {
					if ("DEF_MIDFIELD".equals(player.getPlayerPosition())) {
						quality /= 2;
					}
					if (Math.abs(position.x) > 0.5) {
						quality /= 2;
					}
					playmakerRating += quality;
				}
			}
		}
		// goalkeeper rating plus the capped sum of the field specialists, scaled to at most 5
		return Math.min(5,
				(catRating + Math.min(400,
						Math.min(Math.min(headerRating, crossingRating) / 2, 600)
						+ Math.min(manMarkingRating, Math.max(0, 550 - defenderRating))
						+ Math.min(counterRating, 200)
						+ playmakerRating) + 50) / 95);
	}

	
    /**
     * Holds the task weakly so a view can find the task loading it without keeping that task
     * alive.
     */
    static class AsyncDrawable extends BitmapDrawable{
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
	
	
    
 
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * A weak reference lets the view be collected while decoding runs, so get() may return
         * null.
         */
        private final WeakReference<ImageView> imageViewReference;
        private int data = 0;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            data = params[0];
            try {
            	// Tablets decode at a fixed 128x128; other activities use the size GUITools
            	// prefers.
            	if (BaseKickitoutActivity.this instanceof TabletActivity)
            		return BaseKickitoutActivity.decodeSampledBitmapFromResource(BaseKickitoutActivity.this.getResources(), data, 128 , 128 );
            	else
            		return BaseKickitoutActivity.decodeSampledBitmapFromResource(BaseKickitoutActivity.this.getResources(), data, GUITools.preferredBitmapSampleSize() , GUITools.preferredBitmapSampleSize() );
            }catch (OutOfMemoryError e)  {
            	
            	Log.w("KiO","OutOfMemoryError when trying to decode bitmap with id "+data);
            	System.gc();
            	return null;
            }
            
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // The bitmap is applied only if this task is still the one tied to the view. A
                // view reused for another image then keeps the newer request's result. A null
                // bitmap from cancellation or OutOfMemoryError sets nothing.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    
    
    

	protected void trackStart() {
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
		        "CONVERSION_ID", 
		        "START_CONVERSION_LABEL", 
		        "0.00", 
		        false);
		Bundle bundle = new Bundle();
		bundle.putString("method","start");
	    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
	}
	
	
	protected void trackRegistration(String value) {
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
		        "CONVERSION_ID", 
		        "REGISTRATION_CONVERSION_LABEL", 
		        value,
		        false);
		// The sign-up event is skipped whenever isKng() is true, which holds unless a subclass
		// overrides it.
		if (!isKng()){
			Bundle bundle = new Bundle();
			bundle.putString("method","kng");
		    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

		}
	}
	

	
	protected void trackPlayedMatches(int playedMatches) {
		// Reports only at exactly 10 and 100, so a count that skips past them reports nothing.
		if (playedMatches == 10) {
			AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
			        "CONVERSION_ID", 
			        "MATCHES_10_CONVERSION_LABEL", 
			        "",
			        false);
		}
		if (playedMatches == 100) {
			AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
			        "CONVERSION_ID", 
			        "MATCHES_100_CONVERSION_LABEL", 
			        "",
			        false);
		}		
	}

	
	protected void trackBuildStadium(int stadiumLevel) {
		// Only the first stadium level is reported.
		if (stadiumLevel == 1) {
					AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
				        "CONVERSION_ID", 
				        "STADIUM_CONVERSION_LABEL", 
				        "",
				        false);
			
		}
		
	}

	
	 /**
	  * The container is hidden first, so every early return leaves it hidden. It shows only when a
	  * Boost entity of this type exists and player.canImprove() is false.
	  */
	 public void addBoostOption(final Player player, final String boostType, View divBoostContainer) {
		divBoostContainer.setVisibility(View.GONE);
		final InventoryEntity entity = CachedInventory.getInstance().findInventoryEntityByType("Boost",boostType);
		if (entity != null && !player.canImprove()) {
			// Silver is offered only while getQ() is below 60. Enlightenment needs getQ() at most
			// 100 and a superstitious player.
			if ("silver".equalsIgnoreCase(boostType) && player.getQ() >= 60) {
				return;
			}
			if ("enlightenment".equalsIgnoreCase(boostType) && (player.getQ() > 100 || !player.isSuperstitious())) {
				return;
			}
			divBoostContainer.setVisibility(View.VISIBLE);
			divBoostContainer.setOnClickListener(createAnimatedClickListener(new Runnable() {
				
				@Override
				public void run() {
					final InventoryItemVisualizer visu = new InventoryItemVisualizer(BaseKickitoutActivity.this, entity);
					DialogTools.showYesNoDialog(BaseKickitoutActivity.this, visu.getName()+": "+visu.getDescription(false), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DialogTools.doWithProgressDialog(BaseKickitoutActivity.this, BaseKickitoutActivity.this.getString(R.string.waitforserver), new Runnable() {
								
								@Override
								public void run() {
									activateInventoryEntity(entity, player.getId(), true,"");
									
								}
							});
						}
					},null);
					
				}
			}));
		}
		
	}   

	
    public String getAdvertisingId() {
		return advertisingId;
	}

	

    
    
	public Clan getMyClan() {
		return myClan;
	}

	public GameState getGameState() {
		return gameState;
	}

	public TournamentState getTournamentState() {
		return tournamentState;
	}
	
 
    private class UpdateTransferlistThread extends Thread {
		private PlayerSearchParams params;
		private PlayerlistUpdater updater;
		private boolean stop = false;
		private int count;
		private int offset;

		UpdateTransferlistThread(PlayerSearchParams params, int count, int offset, PlayerlistUpdater updater) {
			this.params = params;
			this.updater = updater;
			this.count = count;
			this.offset = offset;
		}
		
		void stopIt() {
			this.stop = true;
		}

		@Override
		public void run() {
			try {
				Log.d("KiO","getTransferList for "+params);
				// This local total shadows the field; this.count stays the page size sent to the
				// server.
				int count = 0;
				List<Boolean> icuRequests = new ArrayList<Boolean>();
				icuRequests.add(false);
				// The request with icu false always runs; a second one with icu true runs only
				// when isKng() is true.
				if (BaseKickitoutActivity.this.isKng()) 
					icuRequests.add(true);
				for (Boolean icu : icuRequests) {
					List<TransferlistEntry> list = TransferCsvWebservice.getInstance().getTransferList(params.position,
							params.minQ, params.maxQ, params.minAge, params.maxAge, 
							params.specialist, params.feet, 
							params.minFee, params.maxFee,
							params.plussigns,
							icu,
							offset,
							this.count);
					
					int messageCount = 0;
					for (TransferlistEntry entry : list) {
						updater.addPlayer(entry);
						messageCount++;
						count++;
					}
					// A full page means more entries may exist for this icu value. notifyChanged
					// follows once, after all requests.
					updater.notifyThereIsMore(messageCount == this.count, icu);
				}
				
				updater.notifyChanged();
				Log.d("KiO", "gettransferlist found players: "+count);
			} catch (ConnectivityException e) {
				BaseKickitoutActivity.this.showConnectivityWarningUsingHandler();
			}
		}
		
	};

	
	
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : installedApplications) {
            // Package names are compared case-insensitively.
            if (packagename.equalsIgnoreCase(applicationInfo.packageName)) return true;
        }
        return false;
    }



	/**
	 * default implementation does nothing
	 * should be overridden if necessary
	 */
	@SuppressWarnings("unused")
	protected void onListItemClick(ListView listView, View v, int position, long id) {
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

    public void showBuddyChat(long buddyId, String buddyName) {
        GameState.getInstance().clearNewChatMessageNotification(Long.toString(buddyId));
        String loginToken = LoginTokenProvider.get();

        // substring(0,2) needs a language code of at least two letters. Only buddyName is
        // URL-encoded.
        String url = "https://chat.game-portal.example/buddychat.html"+
                "?loginToken="+loginToken+
                "&buddy="+buddyId+
                "&buddyName="+URLEncoder.encode(buddyName)+
                "&lang="+getResources().getConfiguration().locale.getLanguage().substring(0,2).toLowerCase();
        showUrl(url);

    }



    /* handles pending events of the event listener right away */
    public void pollAndHandleEventsNow() {
        KickItOutApplication.getInstance().getEventListener().pollAndHandleEventsNow();
    }


	protected List<ShopItem> filterShopItems(List<ShopItem> shopItems, String category) {

		
		List<ShopItem> filteredList = new ArrayList<ShopItem>();
		// category must not be null, since equals is called on it.
		for (ShopItem item: shopItems) {
			// show the item if it is of the given category or has no category at all;
			// if advanced features are hidden, it also has to be available
			if (
					(
							category.equals(item.getCategory())
							|| 
							TextUtils.isEmpty(item.getCategory())
					) 

			 && (!hideAdvancedFeatures() || item.isAvailable())
				) 
				filteredList.add(item);
		}
		return filteredList;
	}

	
	protected String[] availableTacticSchemes() {
		if (isKng()) {
			List<String> squads = new ArrayList<String>();
			InventoryEntity coachEntity = CachedInventory.getInstance().findInventoryEntityByType("Coach");
			squads.add("4-4-2");
			squads.add("3-4-3");
			squads.add("5-4-1");
			// With opt3 present the list is rebuilt from its tokens. The three base formations
			// come first only if opt3 names none of them, so none is added twice. Tokens are
			// matched as substrings of opt3, and 4-4-2, 5-4-1, 3-4-3 are added in that order.
			if (coachEntity != null && coachEntity.get("opt3") != null) {
				squads.clear();
				if (!coachEntity.get("opt3").contains("kng_formation_442") && !coachEntity.get("opt3").contains("kng_formation_343") && !coachEntity.get("opt3").contains("kng_formation_541")) {
					squads.add("4-4-2");
					squads.add("3-4-3");
					squads.add("5-4-1");
				}
				if (coachEntity.get("opt3").contains("kng_formation_442")) {
					squads.add("4-4-2");
				}
				if (coachEntity.get("opt3").contains("kng_formation_541")) {
					squads.add("5-4-1");
				}
				if (coachEntity.get("opt3").contains("kng_formation_343")) {
					squads.add("3-4-3");
				}
				if (coachEntity.get("opt3").contains("kng_formation_433")) {
					squads.add("4-3-3");
				}
				if (coachEntity.get("opt3").contains("kng_formation_4231")) {
					squads.add("4-2-3-1");
				}

				if (coachEntity.get("opt3").contains("kng_formation_424")) {
					squads.add("4-2-4");
				}

				if (coachEntity.get("opt3").contains("kng_formation_352")) {
					squads.add("3-5-2");
				}

			}
			
			return squads.toArray(new String[]{});
		}
		else
			return TacticsSchemeProvider.getTacticsSchemes();
		
	}





	protected void saveTokenForScenario(String scenario, String token) {
		// Tokens are stored per scenario under "token_" plus the scenario name. A repeated save
		// overwrites the earlier token.
		setStringSetting("token_"+scenario, token);
		
	}

	protected String getTokenForScenario(String scenario) {
		return getStringSetting("token_"+scenario, null);
	}

	protected boolean currentScenarioAllowsIcu() {
		// When isKng() is true only the career scenario allows icu; otherwise every scenario does.
		// A cached team must exist.
		if (isKng()) 
			return "career".equalsIgnoreCase(MyTeamHolder.getInstance().getCachedTeam().getScenario());
		else
			return true;
	}
	
	public boolean allowsSeasonChange() {
		return "career".equalsIgnoreCase(MyTeamHolder.getInstance().getCachedTeam().getScenario());
	}
	
    public boolean isKng() {
        return true;
    }
    
	public int getMainScreenMode(SharedPreferences preferences) {
		// The preferences are ignored; the mode is always 1 here.
		return 1;
	}



}
