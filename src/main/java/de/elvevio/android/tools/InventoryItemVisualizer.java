/*
 * Turns one inventory entity into the text, images and button states of a set of Android views.
 * Resource keys come from the entity's physical type and subtype, lowercased with spaces turned
 * into underscores, and each lookup tries type_subtype before the bare type.
 * fillWithInventoryEntity first sets default visibility, image, name and description, then runs
 * two chains of type-specific branches that can override them, and writes the name last. The class
 * also works as an InventoryFilter that matches types against comma-separated category names, and
 * it has static helpers that resolve a display name from a type alone.
 */
package de.elvevio.android.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Stadium;
import de.elvevio.android.kickitout.ui.ViewProvider;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InventoryItemVisualizer implements InventoryFilter {

    /**
     * Checked against the entity's "pet" value to decide the default visibility of the activate
     * button.
     */
    public final static Set<String> ACTIVATABLE_TYPES=Settings.ACTIVATABLE_TYPES;

    /**
     * Entity being rendered; every name, image and description lookup reads from it.
     */
    private InventoryEntity ie;

    /**
     * Supplies resources, string lookups, background execution and the UI thread for all
     * rendering.
     */
    private BaseKickitoutActivity activity;

    /**
     * Leaves both fields null, so such an instance only suits acceptsPhysicalEntityType, which
     * reads neither field.
     */
    public InventoryItemVisualizer() {
    }

    public InventoryItemVisualizer(BaseKickitoutActivity activity, InventoryEntity ie) {
        this.activity = activity;
        this.ie = ie;
    }

    /**
     * tvName, tvDescr, btnActivate and spinnerCurrentPlayerPos are null-checked before each use,
     * so callers may pass null for them; iv is used without a check in several branches (ICU,
     * Rookie Contract, Campaign, Stadium, Player Contract), so it must be non-null for those
     * types. ownedByTeam is only passed on to getDescription.
     */
    public void fillWithInventoryEntity(TextView tvName,
                                        ImageView iv,
                                        TextView tvDescr,
                                        View btnActivate,
                                        FBSpinner spinnerCurrentPlayerPos,
                                        boolean ownedByTeam
    ) {

        // Hidden by default; only the Rookie Contract branch shows it again, and only when the
        // entity has no subtype.
        if (spinnerCurrentPlayerPos != null)
            spinnerCurrentPlayerPos.setVisibility(View.GONE);

        // Default button state from the activatable set; the Collectible, Debt, Sponsor Event and
        // Tournament Ticket branches further down can change it again.
        if (btnActivate != null) {
            if (ACTIVATABLE_TYPES.contains(ie.get("pet")))
                btnActivate.setVisibility(View.VISIBLE);
            else
                btnActivate.setVisibility(View.GONE);
        }
        // getDrawableResId falls back to R.drawable.empty when no bundled drawable matches, so the
        // first branch loads a bundled image and the second fetches one through ViewProvider.
        int imageResId = getDrawableResId();
        if (imageResId != 0
                && imageResId != R.drawable.empty) {
            activity.loadBitmapAsync(imageResId, iv);
        } else if (imageResId == R.drawable.empty) {
            // load with ViewProvider
            String imgRef = ie.getPhysicalEntityType().toLowerCase(Locale.ENGLISH).replace(' ', '_');
            if (!TextUtils.isEmpty(ie.getSubtype()))
                imgRef += '_' + ie.getSubtype().toLowerCase(Locale.ENGLISH).replace(' ', '_');

            if (!TextUtils.isEmpty(imgRef)) {

                String finalImgRef = imgRef;
                // Runs the lookup off the UI thread. ViewProvider may return a drawable at once or
                // report a downloaded image name later through the callback. Both paths post back
                // with runOnUiThread because views may only be changed on the UI thread.
                activity.executeInBackground(() -> {

                    Drawable d = ViewProvider.getDrawable(finalImgRef,
                            imageName -> activity.runOnUiThread(() -> iv.setImageDrawable(
                                    ImageDownloader.getDownloadedImage(activity.getResources(), imageName))));
                    if (d != null) {
                        activity.runOnUiThread(() -> iv.setImageDrawable(d));
                    }

                });
            }


        }

        // Default name; many branches below replace it, and only the final step writes it to
        // tvName.
        String name = getName();

        if (name == null) {
            name = GUITools.getLocalizedMessageSubject(activity, ie.get("name"));
            Log.i("iv", name);
        }


        // Default description text; the type-specific branches below may overwrite it.
        if (tvDescr != null)
            tvDescr.setText(getDescription(ownedByTeam));

        // For these four types both $d and $b stand for the raw opt1 value.
        if ("Enlightenment".equals(ie.getPhysicalEntityType())
                || "Rock Concert".equals(ie.getPhysicalEntityType())
                || "Concentrated Feed".equals(ie.getPhysicalEntityType())
                || "FriendlyTour".equals(ie.getPhysicalEntityType())
                ) {
            if (tvDescr != null)
                tvDescr.setText(getDescription(ownedByTeam).replace("$d", ie.get("opt1")).replace("$b", ie.get("opt1")));
        }
        // For boosts the name itself carries the $d placeholder, filled with the numeric opt1.
        if ("Boost".equals(ie.getPhysicalEntityType())) {
            name = name.replace("$d", Long.toString(ie.getOpt1()));
        }

        if ("Office".equals(ie.getPhysicalEntityType())) {
            // Days remaining out of 30, taken from opt3 and clamped at zero: opt3 = 12 gives 18,
            // opt3 = 35 gives -5 and then 0.
            int daysLeft = 30 - ie.getInt("opt3");
            if (daysLeft < 0)
                daysLeft = 0;
            if (tvDescr != null)
                tvDescr.setText(getDescription(ownedByTeam).replace("$a", Integer.toString(daysLeft)));
        }
        if ("Collectible".equals(ie.getPhysicalEntityType())) {
            // Collectibles become activatable only from 11 pieces on; a count of 10 hides the
            // button whatever the activatable set says.
            if (btnActivate != null)
                btnActivate.setVisibility(ie.getCount() >= 11 ? View.VISIBLE : View.GONE);
        }
        // In this chain, keyed mostly on "pet", the first matching branch wins. The chain keyed on
        // the physical type further down runs afterwards in any case and can override name, image
        // or description again.
        if ("Coach Pullover".equals(ie.get("pet"))) {
            if (tvDescr != null)
                tvDescr.setText(getDescription(ownedByTeam).replace("$t", ie.get("opt1")));
        } else if ("Tactics".equals(ie.get("pet"))) {
            name = ie.get("name");
            if (iv != null)
                iv.setImageResource(R.drawable.coach);
        } else if ("Coach Pullover activated".equals(ie.get("pet"))) {
            // opt4 holds epoch milliseconds and is formatted in the device locale; Long.parseLong
            // throws NumberFormatException if it is missing or not numeric.
            if (tvDescr != null)
                tvDescr.setText(getDescription(ownedByTeam).replace("$t", GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt4"))),
                        activity.getResources().getConfiguration().locale)));
        } else if (Arrays.asList(GUITools.INVENTORY_CATEGORY_TROPHIES).contains(ie.get("pet"))) {
            if ("Cup".equals(ie.getPhysicalEntityType())) {
                // The cup name comes from a key such as subtype "Winter Cup" giving
                // "cup_winter_cup", with the entity name as the fallback.
                name = activity.getStringDef("cup_" + ie.getSubtype().replace(" ","_").toLowerCase(Locale.ENGLISH), ie.getName());

                if (tvDescr != null) {
                    // A digits-only opt2 is treated as encoded dates and formatted; any other text
                    // is shown as it is.
                    if (TextUtils.isDigitsOnly(ie.get("opt2")))
                        tvDescr.setText(GUITools.formatDates(ie.get("opt2"), activity.getResources().getConfiguration().locale));
                    else
                        tvDescr.setText(ie.get("opt2"));
                }
            } else {
                name = ie.getName();
                // For other trophies the formatted dates go into the description, or are appended
                // to the name when there is no description view, so compact rows still show them.
                String dates = GUITools.formatDates(ie.get("opt2"), activity.getResources().getConfiguration().locale);

                if (tvDescr != null)
                    tvDescr.setText(dates);
                else
                    name += " " + dates;
            }
        } else if ("Tournament Access Pass".equals(ie.get("pet"))) {

            // opt2 is an expiry in epoch milliseconds; 0 means no expiry, and then only opt1 is
            // shown.
            long validity = Long.parseLong(ie.get("opt2"));

            String formatedDate = ie.get("opt1");
            if (validity != 0)
                formatedDate += " - " + activity.getString(R.string.validity) + ": "
                        + GUITools.formatDateTime(new Date(validity), activity.getResources().getConfiguration().locale);

            if (tvDescr != null) {
                tvDescr.setText(formatedDate);
            } else
                name = activity.getString(R.string.tournament_access_pass) + " " + formatedDate;
        } else if ("Training Camp".equals(ie.get("pet"))) {
            // A quality of 0 is shown as "?" in the name.
            int quality = Integer.parseInt(ie.get("opt1"));

            name = activity.getResources().getString(R.string.training_camp)
                    .replace("$q", quality == 0 ? "?" : Integer.toString(quality));
            if (tvDescr != null) {
                if (CachedInventory.getInstance().hasCoach()) {
                    quality /= 2;
                }
                tvDescr.setText("" + activity.getResources().getString(R.string.training_camp_descr));
            }
        } else if ("Energydrink".equals(ie.get("pet"))) {
            // Energydrink fills both $b and $d with the opt1 power. Its description is built with
            // ownedByTeam set to false whatever the caller passed.
            int power = Integer.parseInt(ie.get("opt1"));
            name = getName();
            String descr = getDescription(false).replace("$b", Integer.toString(power))
                    .replace("$d", Integer.toString(power));
            if (tvDescr != null)
                tvDescr.setText(descr);
        } else if ("Surprise Pack".equals(ie.get("pet"))) {
            int value = Integer.parseInt(ie.get("opt1"));

            String descr = activity.getResources().getString(R.string.surprise_pack_descr)
                    .replace("$b", Integer.toString(value));
            if (tvDescr != null)
                tvDescr.setText(descr);
        } else if ("Sponsor Contract".equals(ie.get("pet"))) {
            // A payoff of 0 is shown as "?" in both the name and the description; otherwise it is
            // formatted as a price.
            int payoff = Integer.parseInt(ie.get("opt1"));

            name = activity.getResources().getString(R.string.sponsor_contract)
                    .replace("$d", payoff == 0 ? "?"
                            : GUITools.formatPrice(payoff));
            if (tvDescr != null) {
                String descr = activity.getResources().getString(R.string.sponsor_contract_descr)
                        .replace("$d", payoff == 0 ? "?" : GUITools.formatPrice(payoff));
                tvDescr.setText(descr);
            }
        } else if ("Debt".equals(ie.getPhysicalEntityType())) {
            int debt = Integer.parseInt(ie.get("opt1"));

            name = activity.getResources().getString(R.string.debt) + " (K$ " + GUITools.formatPrice(debt) + ")";
            if (tvDescr != null) {
                tvDescr.setText(activity.getResources().getString(R.string.debt_descr)
                        .replace("$d", GUITools.formatPrice(debt)));
            }
            // Shows the button only when cash is strictly greater than the debt: cash 500 against
            // debt 500 does not show it. The branch never hides the button, so otherwise it keeps
            // its default state.
            if (btnActivate != null
                    && activity.getTeam().getCash() > debt) {
                btnActivate.setVisibility(View.VISIBLE);
            }
        } else if ("Kit Design".equals(ie.get("pet"))) {

            name = activity.getResources().getString(R.string.kitdesign);

            if (tvDescr != null) {
                tvDescr.setText(activity.getResources().getString(R.string.kitdesign_descr));
            }
        } else if ("ICU".equals(ie.get("pet"))) {

            name = activity.getResources().getString(R.string.icu);
            iv.setImageResource(R.drawable.icu);
        } else if ("League License".equals(ie.get("pet"))) {

            name = activity.getResources().getString(R.string.leaguelicense);


            String valid = activity.getResources().getString(R.string.validity);
            String league = activity.getResources().getString(R.string.allLeagues);

            String sub = ie.getName();

            // An entity name of "*" keeps the generic all-leagues label; any other value is used
            // as the league name.
            if (!"*".equals(sub))
                league = sub;

            String group = ie.get("opt4");

            // A group of null or "0" means no group, so no division suffix is added to the league
            // label.
            if (group != null
                    && !"0".equals(group)) {
                league = league + " · " + activity.getResources().getString(R.string.division)
                        + " " + ie.get("opt3");
            }


            // Joins the validity (opt2 in epoch milliseconds), the entity name, the division from
            // opt3, and the group unless it is "0".
            String desc = valid + ": "
                    + GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt2"))), activity.getResources().getConfiguration().locale)
                    + " · " + ie.getName()
                    + " · " + activity.getResources().getString(R.string.division)
                    + " " + ie.get("opt3")
                    + ("0".equals(group) ? "" : ", " + activity.getResources().getString(R.string.group)
                    + " " + group)
                    ;

            if (tvDescr != null)
                tvDescr.setText(desc);
            else
                name += ": " + league;

        }
        else if ("Rookie Contract".equals(ie.get("pet"))) {
            // The contract can only be used while the player roster has room for another player.
            if(btnActivate!=null)

                btnActivate.setEnabled(MyPlayersHolder.getInstance().canHaveAnotherPlayer());

            // opt1 "1" marks a top contract and "2" a platinum one; any other value keeps the
            // generic name and image.
            if ("1".equals(ie.get("opt1"))) {
                name = activity.getResources().getString(R.string.topplayercontract);
                iv.setImageResource(R.drawable.topplayercontract);

            } else if ("2".equals(ie.get("opt1"))) {
                name = activity.getResources().getString(R.string.platinumplayercontract);
                iv.setImageResource(R.drawable.platinumplayercontract);
            }

            if (spinnerCurrentPlayerPos != null) {
                // With no subtype the player must pick a position, so the spinner is shown. The
                // adapter and spinner are stored in static GUITools fields so that other code can
                // read the choice later.
                if (TextUtils.isEmpty(ie.getSubtype())) {

                    spinnerCurrentPlayerPos.setVisibility(View.VISIBLE);
                    GUITools.currentPosAdapter = new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item, Settings.PLAYER_POSITIONS.length - 1);
                    spinnerCurrentPlayerPos.setAdapter(GUITools.currentPosAdapter);
                    GUITools.currentSpinnerPos = spinnerCurrentPlayerPos;
                }
            }
        } else if ("Coach".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                String desc = activity.getResources().getString(R.string.coach_descr).replace("$x", Long.toString(ie.getOpt2()));

                // Counts the comma-separated entries in opt3 for $cas, e.g. "a,b,c" gives 3;
                // $totalcas is the fixed value 30.
                if (ie.get("opt3") != null) {
                    TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter(',');
                    sss.setString(ie.get("opt3"));
                    int count = 0;
                    while (sss.hasNext()) {
                        sss.next();
                        count++;
                    }
                    desc = desc.replace("$cas", Integer.toString(count)).replace("$totalcas", "30");
                }
                tvDescr.setText(desc);
            }
        } else if ("Scout".equals(ie.get("pet"))) {

            // On builds where isKng() is true, a positive opt3 marks the scout as absent and a
            // negative one marks waiting offers. Both are shown in the name and the description.
            if (activity.isKng()
                    && ie.getOpt3() > 0) {
                name += " (" + activity.getResources().getString(R.string.absent) + ")";
            }
            if (activity.isKng()
                    && ie.getOpt3() < 0) {
                name += " (" + activity.getResources().getString(R.string.hasOffers) + ")";
            }
            if (tvDescr != null) {
                String opt1 = ie.get("opt1");
                if (activity.isKng()
                        && ie.getOpt3() > 0) {
                    tvDescr.setText(activity.getResources().getString(R.string.inventoryDescrScoutAbsent)
                            .replace("$m", Long.toString(ie.getOpt3())));
                } else if (activity.isKng()
                        && ie.getOpt3() < 0) {
                    tvDescr.setText(activity.getResources().getString(R.string.inventoryDescrScoutHasList));
                } else if ("0".equals(opt1)) {
                    tvDescr.setText(getDescription(false));
                } else {
                    // opt1 is the return time in epoch milliseconds. The minutes left are the
                    // difference divided by 60000 and truncated: a return 150000 ms from now shows
                    // 2.
                    int mins = (int) ((Long.parseLong(opt1) - new Date().getTime()) / 60000);
                    tvDescr.setText(activity.getResources().getString(R.string.inventoryDescrScoutAbsent)
                            .replace("$m",
                                    Integer.toString(mins)));
                }
            }
        } else if ("Campaign".equals(ie.get("pet"))) {

            // The image is picked from substrings of the raw name, in this order, and the first
            // match wins.
            if (ie.get("name").contains("Newspaper"))
                iv.setImageResource(R.drawable.campaign_newspaper);
            else if (ie.get("name").contains("Radio"))
                iv.setImageResource(R.drawable.campaign_radio);
            else if (ie.get("name").contains("Poster"))
                iv.setImageResource(R.drawable.campaign_poster);
            else if (ie.get("name").contains("TV"))
                iv.setImageResource(R.drawable.campaign_tv);
            List<String> salesCampaign = Arrays.asList("sponsoring", "trikot",
                    "stadium", "video");
            // Sales campaigns take their image and name from "campaign_"+subtype keys and fill
            // $detail and $n. Other campaigns use opt1, opt2 and opt3 instead.
            if (salesCampaign.contains(ie.getSubtype())

            ) {

                iv.setImageDrawable(activity.getDrawable("campaign_" + ie.getSubtype()));
                name = activity.getString("campaign_" + ie.getSubtype()) + " · " + ie.get("opt4") + " " + ie.getName();
                String desc = activity.getString(R.string.campaign_descr)
                        .replace("$detail", ie.get("opt4") + " " + ie.getName()).replace("$n", GUITools.formatPrice(ie.getOpt1()));

                if (tvDescr != null)
                    tvDescr.setText(desc);

            } else {

                name = GUITools.getLocalizedMessageSubject(activity, ie.get("name"));
                String desc = activity.getString(R.string.campaign_descr)
                        .replace("$b", ie.get("opt1"));
                int matchCount = Integer.parseInt(ie.get("opt3"));
                // The number of matches free of upkeep is two fewer than the match count, clamped
                // at zero: 5 matches give 3, 1 match gives 0.
                int cappedUpkeepFreeCount = matchCount - 2;
                if (cappedUpkeepFreeCount < 0)
                    cappedUpkeepFreeCount = 0;

                desc = desc.replace("$m", Integer.toString(matchCount))
                        .replace("$l", Integer.toString(cappedUpkeepFreeCount))
                        .replace("$d", GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt2"))),
                                activity.getResources().getConfiguration().locale));

                if (tvDescr != null)
                    tvDescr.setText(desc);
            }
        } else if ("Mascot".equals(ie.get("pet"))) {
            if (iv != null) {
                iv.setImageResource(getDrawableResId());
            }
            name = getName();

            if (tvDescr != null) {
                // The mascot text fills $b from opt1 and appends the validity only when a positive
                // expiry is set.
                tvDescr.setText(activity.getString(R.string.mascot_info)
                        .replace("$b", ie.get("opt1"))
                        + (ie.getValidity() > 0 ? " · " + activity.getString(R.string.validity) + ": "
                        + GUITools.formatDateTime(new Date(ie.getValidity()), activity.getResources().getConfiguration().locale)
                        : ""));
            }
        } else if ("Other".equals(ie.get("pet"))) {
            name = GUITools.getLocalizedMessageSubject(activity, ie.get("name"));

            if (tvDescr != null) {
                tvDescr.setText(GUITools.getLocalizedMascotDescription(activity, ie.get("name"), ie.get("opt1"), ""));
            }
        } else if ("Tournament Access Pass".equals(ie.get("pet"))) {
            if (tvDescr != null)
                tvDescr.setText(GUITools.getLocalizedMessageSubject(activity, ie.get("name")));
        } else if ("Clan Challenge".equalsIgnoreCase(ie.get("pet"))) {
            if (tvDescr != null) {
                tvDescr.setText(
                        activity.getString("challenge_" + ie.get("subtype").replace(" ", "_")).replace("$t", ie.get("opt3")) + " " +
                                "(" + ie.getOpt1() + ")");
            }
        }
        // This second chain is keyed on the physical type and runs after the pet-based chain, so
        // its values win.
        if ("Stadium".equals(ie.getPhysicalEntityType())) {
            Stadium st = new Stadium(ie.getMapCopy());
            String stadiumType = activity.getString(st.getIdentifier());
            // a default name like "stadium_x" is a string key, so resolve it
            if (name.startsWith("stadium_") && name.length() == 9)
                name = activity.getString(name);
            // Adds the stadium type only when it differs from the name, so it is not repeated.
            if (!stadiumType.equals(name)) {
                name += " (" + stadiumType + ")";
            }

            iv.setImageResource(getDrawableResId(st.getIdentifier()));

            if (tvDescr != null) {
                String n = activity.getResources()
                        .getString(R.string.stadium_descr)
                        .replace("$n", name)
                        .replace("$s1", "" + st.getSeats())
                        .replace("$s2", "" + st.getStances())
                        .replace("$p1", "" + st.getPriceSeats())
                        .replace("$p2", "" + st.getPriceStances())
                        .replace("$l", "" + st.getLevel());
                // Only subtypes longer than one character get the extra text found under the
                // identifier plus "_descr".
                if (st.getSubtype().length() > 1)
                    n += ", " + activity.getString(st.getIdentifier() + "_descr");
                tvDescr.setText(n);
            }

        } else if ("Assistant Coach".equals(ie.getPhysicalEntityType())) {

            name = activity.getResources().getString(R.string.assistant_coach);
            String desc = activity.getResources().getString(R.string.assistant_coach_descr);
            if (tvDescr != null)
                tvDescr.setText(desc.replace("$d", ie.getValidity() == 0 ? "" :
                        GUITools.formatDateTime(new Date(ie.getValidity()), activity.getResources().getConfiguration().locale)));
        } else if ("Sponsor Event".equals(ie.getPhysicalEntityType())) {
            // INVISIBLE rather than GONE, so the layout keeps the button's space while a challenge
            // is active.
            if (btnActivate != null)
                btnActivate.setVisibility(ChallengesHolder.getInstance().getFirstActiveChallenge() != null ? View.INVISIBLE : View
                        .VISIBLE);
        } else if ("Tournament Ticket".equals(ie.getPhysicalEntityType())) {
            // Tickets cannot be used while a tournament is running, a friendly is being offered,
            // or either league lock still has minutes left.
            if (btnActivate != null)
                btnActivate.setVisibility(
                        (TournamentState.getInstance().getCurrentTournament() != null
                                || GameState.getInstance().isCurrentlyOfferingFriendly()
                                || GameState.getInstance().getLeagueTournamentLockMinutes() > 0
                                || GameState.getInstance().getLeagueFriendlyLockMinutes() > 0
                        ) ? View.INVISIBLE : View
                                .VISIBLE);
        } else if ("Building Site".equals(ie.getPhysicalEntityType())) {
            // The entity name here is the string and drawable key of the infrastructure being
            // built.
            String infraName = ie.getName();
            name = activity.getString(infraName) + " " + activity.getResources().getString(R.string.building_site);
            if (tvDescr != null) {
                // A positive building time shows the time left and the number of workers; zero or
                // less shows the decay text instead.
                if (ie.getBuildingTime() > 0)
                    tvDescr.setText(activity.getResources().getString(R.string.building_site_descr)
                            .replace("$t", GUITools.formatTimespan(activity, ie.getBuildingTime())).replace("$w", ie.get("workers")));
                else
                    tvDescr.setText(activity.getResources().getString(R.string.decay_building_site_descr));
            }

            if (iv != null) {

                // Draws the infrastructure image with the building-site image on top into one
                // 224×224 bitmap, and falls back to the empty drawable if the bitmap cannot be
                // created.
                MultiLayerBitmapFactory imgFac = new MultiLayerBitmapFactory(224, 224, activity.getResources());
                imgFac.addLayer(getDrawableResId(infraName), true);
                imgFac.addLayer(R.drawable.building_site, true);
                Bitmap bm = imgFac.createBitmap(false);

                if (bm != null)
                    iv.setImageBitmap(bm);
                else {
                    iv.setImageResource(R.drawable.empty);
                }
            }

        } else if ("Player Contract".equals(ie.getPhysicalEntityType())) {
            // opt1 holds the player id. If that player is not cached, this branch changes nothing
            // and the defaults stay in place.
            Player p = MyPlayersHolder.getInstance().findCachedPlayer((int) ie.getOpt1());
            if (p != null) {
                name = activity.getResources().getString(R.string.player_contract) + ": " + p.getName();

                long opt2 = ie.getOpt2();
                iv.setImageResource(getDrawableResId("player_contract_" + opt2));

                if (tvDescr != null) {
                    tvDescr.setText(activity.getResources().getString(R.string.player_contract_descr)
                            .replace("$p", p.getName()).replace("$n", Long.toString(opt2))
                            .replace("$s", Long.toString(ie.getOpt3())));
                }
            }
        }
        // Written last so that every override made above is reflected.
        if (tvName != null)
            tvName.setText(name);

    }

    private int getStringResId(String typeName) {
        // Resources.getIdentifier returns 0 when no string with this name exists in the given
        // package.
        int resId =
                activity.getResources().getIdentifier(typeName, "string", "de.elvevio.android.kickngoal");
        return resId;
    }

    private int getDrawableResId(String typeName) {
        // Returns 0 when no drawable with this name exists, which getDrawableResId() checks for.
        int resId =
                activity.getResources().getIdentifier(typeName, "drawable", "de.elvevio.android.kickngoal");
        return resId;
    }

    /**
     * Resolves the name in three steps. First the "type_subtype" string (subtype lowercased but
     * spaces kept, e.g. "sponsor_contract_gold"), falling back to the entity name when the key is
     * missing or to "" when the lookup throws. Then the base-type key with the entity name as the
     * default. Then "?type?", so the result is never null or empty.
     */
    public String getName() {
        String baseTypeName = ie.getPhysicalEntityType().toLowerCase(Locale.ENGLISH).replace(' ', '_');
        String name = "";
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            String typeName = baseTypeName + '_' + ie.getSubtype().toLowerCase(Locale.ENGLISH);
            int resid = getStringResId(typeName);
            if (resid <= 0) {
                Log.d("KiO", "name not found: " + typeName);
                name = ie.getName();
            } else
                try {
                    name = activity.getString(resid);
                } catch (Resources.NotFoundException ex) {
                    Log.e("KiO", "not found for lang: " + typeName);
                    name = "";
                }
        }


        if (TextUtils.isEmpty(name)) {
            name = activity.getStringDef(baseTypeName, ie.getName());
        }

        if (TextUtils.isEmpty(name)) {
            Log.d("KiO", "name not found: " + baseTypeName);
            name = "?" + ie.getPhysicalEntityType() + "?";
        }
        return name;
    }

    /**
     * Picks the text like getName, but with "_descr" keys and "?type?" as the last fallback. It
     * then fills $d from opt1 and $c from opt3, appends the validity, and replaces $1 and $2 with
     * tier ranges taken from the subtype.
     */
    public String getDescription(boolean ownedByTeam) {
        String baseTypeName = ie.getPhysicalEntityType().toLowerCase(Locale.ENGLISH).replace(' ', '_');
        String d = "";
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            String typeName = baseTypeName + '_' + ie.getSubtype().toLowerCase(Locale.ENGLISH) +
                    "_descr";
            int resid = getStringResId(typeName);
            if (resid > 0) {
                d = activity.getString(resid);
                Log.w("KiO", "descr not found: " + typeName);
            }
        }

        if (TextUtils.isEmpty(d)) {
            d = activity.getString(baseTypeName + "_descr");
        }

        if (TextUtils.isEmpty(d)) {
            Log.w("KiO", "descr not found: " + baseTypeName);
            d = "?" + ie.getPhysicalEntityType() + "?";
        }

        int upkeep = ownedByTeam ? ie.getInt("upkeep") : 0;

        // replace values
        if (ie.get("opt1") != null) {
            // The empty check is needed because TextUtils.isDigitsOnly returns true for an empty
            // string, which getOpt1 would then have to parse.
            if (!TextUtils.isEmpty(ie.get("opt1")) && TextUtils.isDigitsOnly(ie.get("opt1")))
                d = d.replace("$d", Long.toString(ie.getOpt1()));
        }
        if (ie.get("opt3") != null) {
            d = d.replace("$c", ie.get("opt3"));
        }
        // Appended before the tier replacements, so $1 or $2 in the validity suffix would be
        // replaced as well.
        if (ie.getValidity() > 0)
            d += " · " + activity.getString(R.string.validity) + ": "
                    + GUITools.formatDateTime(new Date(ie.getValidity()), activity.getResources().getConfiguration().locale);

        // The tier comes from the subtype prefix and the variant from a "top" suffix: "gold_top"
        // gives 84 and 90, "silver" gives 41 and 70. Subtypes with any other prefix leave the
        // placeholders as they are.
        if (ie.getSubtype() != null) {
            if (ie.getSubtype().startsWith("silver")) {
                if (ie.getSubtype().endsWith("top")) {
                    d = d.replace("$1", "61");
                    d = d.replace("$2", "70");
                } else {
                    d = d.replace("$1", "41");
                    d = d.replace("$2", "70");
                }
            }

            if (ie.getSubtype().startsWith("gold")) {
                if (ie.getSubtype().endsWith("top")) {
                    d = d.replace("$1", "84");
                    d = d.replace("$2", "90");
                } else {
                    d = d.replace("$1", "71");
                    d = d.replace("$2", "90");
                }
            }

            if (ie.getSubtype().startsWith("platinum")) {
                if (ie.getSubtype().endsWith("top")) {
                    d = d.replace("$1", "97");
                    d = d.replace("$2", "99");
                } else {
                    d = d.replace("$1", "91");
                    d = d.replace("$2", "99");
                }
            }
        }
        return d;
    }

    /**
     * Tries "type_subtype" (both lowercased, spaces as underscores), then the bare type. If
     * neither is found it returns R.drawable.empty instead of 0, which fillWithInventoryEntity
     * reads as "fetch through ViewProvider".
     */
    public int getDrawableResId() {
        String baseTypeName = ie.getPhysicalEntityType().toLowerCase(Locale.ENGLISH).replace(' ', '_');
        int resId = 0;
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            String typeName = baseTypeName + '_' + ie.getSubtype().toLowerCase(Locale.ENGLISH).replace(' ', '_');
            resId = getDrawableResId(typeName);
            if (resId == 0)
                Log.w("KiO", "drawable not found: " + typeName);
        }
        if (resId == 0) {
            resId = getDrawableResId(baseTypeName);
            if (resId == 0) {
                Log.w("KiO", "drawable not found: " + baseTypeName);
                resId = R.drawable.empty;
            }
        }
        return resId;
    }

    @Override
    public boolean acceptsPhysicalEntityType(String type, String subtype, String filter) {
        // Returns true as soon as any category in the comma-separated filter lists the type.
        // Unknown category names match nothing, and an empty filter yields no categories, so the
        // result is false.
        for (String cat : TextUtils.split(filter, ",")) {
            if ("personell".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_PERSONELL).contains(type)) {
                return true;
            }
            if ("stadium".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_STADIUM).contains(type)) {
                return true;
            }
            if ("fans".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_FANS).contains(type)) {
                return true;
            }
            if ("infrastructure".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_INFRASTRUCTURE).contains(type)) {
                return true;
            }
            if ("trophies".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_TROPHIES).contains(type)) {
                return true;
            }
            if ("paperwork".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_PAPERWORK).contains(type)) {
                return true;
            }
            if ("boosts".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_BOOSTS).contains(type)) {
                return true;
            }

            if ("rare".equals(cat)) {
                // Only the rare category also accepts a "type_subtype" entry, so single subtypes
                // can be rare without the whole type being rare.
                if (Arrays.asList(GUITools.INVENTORY_CATEGORY_RARE).contains(type))
                    return true;
                else if (Arrays.asList(GUITools.INVENTORY_CATEGORY_RARE).contains(type + "_" + subtype)) {
                    return true;
                }
            }
            if ("other".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_OTHER).contains(type)) {
                return true;
            }
            if ("sponsoring".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_SPONSORING).contains(type)) {
                return true;
            }
            if ("contracts".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_CONTRACTS).contains(type)) {
                return true;
            }
            if ("helper".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_HELPER).contains(type)) {
                return true;
            }
            if ("infra".equals(cat)
                    && Arrays.asList(GUITools.INVENTORY_CATEGORY_INFRA).contains(type)) {
                return true;
            }

        }
        return false;
    }


    /**
     * Wraps the type in a throwaway entity that has no subtype, so only the base-type key, the
     * entity name or the "?type?" fallback can apply.
     */
    public static String getName(BaseKickitoutActivity act, String pet) {
        Map<String, String> map = new HashMap<>();
        map.put("pet", pet);
        InventoryEntity ie = new InventoryEntity(map);
        InventoryItemVisualizer iv = new InventoryItemVisualizer(act, ie);
        return iv.getName();

    }

    /**
     * Like the one-argument version, but the subtype is set as well, so the "type_subtype" key is
     * tried first.
     */
    public static String getName(BaseKickitoutActivity act, String type, String subtype) {
        Map<String, String> map = new HashMap<>();
        map.put("pet", type);
        map.put("subtype", subtype);
        InventoryEntity ie = new InventoryEntity(map);
        InventoryItemVisualizer iv = new InventoryItemVisualizer(act, ie);
        return iv.getName();

    }


}
