/*
 * Static presentation helpers. They apply lazily loaded fonts and cached animations to views, and
 * turn compact server strings (message types, comma- or semicolon-separated payloads, '$'-tagged
 * multi-language text, challenge award descriptors) into localized display text. They also format
 * prices, dates, time spans and league levels. The red and green color constants and the HTML font
 * tags built from them come from app resources when the class loads, so the application singleton
 * must already exist then. Fonts and animations are cached in static fields after first use, and
 * resetFonts clears the font cache. Item-type name constants are grouped into category arrays, and
 * a scaling routine resizes whole view trees relative to a 360 dp reference size.
 */
package de.elvevio.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.view.FBSpinner;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class GUITools {

  private static final boolean USE_CUSTOM_TYPEFACE = true;
  /**
   * Each animation below is loaded once, with the Context of the first call, and the same object
   * is then started on every later view passed to the matching play method.
   */
  private static Animation bounceAnim;
  private static Animation moveinLeftAnim;
  private static Animation moveinRightAnim;
  private static Animation rolldownAnim;
  private static Animation fadeinAnim;
  private static Animation rollinAnim;
  private static Animation rotateinAnim;

  public static PlayerPositionViewAdapter currentPosAdapter;
  public static FBSpinner currentSpinnerPos;

  /**
   * Each typeface stays null until it is first requested under a supported language, then holds
   * the FontManager result until resetFonts nulls it again.
   */
  public static Typeface typeface, typefaceBoard, typefaceRegular;
  /**
   * Resolved through the application singleton during class initialization, so this class fails to
   * load if that instance does not exist yet.
   */
  public static final int KIO_RED_INT = KickItOutApplication.getInstance()
      .getResources().getColor(R.color.kio_red);
  public static final int KIO_GREEN_INT = KickItOutApplication.getInstance()
      .getResources().getColor(R.color.kio_green);

  /**
   * These must stay declared after the int constants, because static initializers run in textual
   * order; placed earlier they would format 0 and give 000000.
   */
  public static final String RGB_KIO_RED = colorString(KIO_RED_INT);
  public static final String RGB_KIO_GREEN = colorString(KIO_GREEN_INT);

  /**
   * Never assigned in this class, so each stays 0 until some caller sets it; addFontTagHighlight
   * reads the highlight value at call time, and while it is 0 the tag color is 000000.
   */
  public static int KIO_TEXTCOLOR_INT;
  public static int KIO_TEXTCOLOR_BUTTON_INT;

  public static int KIO_TEXTCOLOR_HIGHLIGHT_INT;

  /**
   * Drops alpha and emits six lowercase hex digits, one pair per channel. Example: red 204, green
   * 0, blue 0 becomes cc0000, the form the font-tag helpers append after '#'.
   */
  private static String colorString(int color) {

    return String.format("%02x%02x%02x", Color.red(color), Color.green(color),
        Color.blue(color));
  }

  /**
   * The four language codes checked here make every setTypeface variant return early, so the view
   * keeps its own font. Any other language, including a null one, returns true.
   */
  private static boolean typefaceSupportsCurrentLanguage() {
    if ("el".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage())) {
      return false;
    }
    if ("tr".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage())) {
      return false;
    }
    if ("ko".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage())) {
      return false;
    }
    if ("vi".equalsIgnoreCase(KickItOutApplication.getInstance().getLanguage())) {
      return false;
    }
    return true;
  }

  /**
   * Reads the DESIGN_KIO5 flag from the private preferences, false when absent. Its value is
   * passed to FontManager.init before every typeface load.
   */
  public static boolean oldDesign() {

    SharedPreferences pref = KickItOutApplication.getInstance()
        .getSharedPreferences("KickItOutPrefs", Context.MODE_PRIVATE);
    return pref.getBoolean("DESIGN_KIO5", false);

  }

  /**
   * Loads the "buttons" face on first use and caches it in typeface, which the Button overload
   * shares. Unlike that overload, this one has no null check on v.
   */
  public static void setTypeface(TextView v, AssetManager mngr) {

    if (!typefaceSupportsCurrentLanguage()) {
      return;
    }

    // FontManager is initialized only while this face is still uncached; once loaded, later calls
    // skip FontManager entirely.
    if (typeface == null) {
      FontManager.init(oldDesign(), mngr);
      typeface = FontManager.getInstance().getTypeface("buttons");
    }

    v.setTypeface(typeface);
  }

  /**
   * Same lazy pattern for the "regular" face, with its own cache field, so FontManager.init runs
   * once per face on first request.
   */
  public static void setTypefaceRegular(TextView v, AssetManager mngr) {

    if (!typefaceSupportsCurrentLanguage()) {
      return;
    }

    if (typefaceRegular == null) {

      FontManager.init(oldDesign(), mngr);
      typefaceRegular = FontManager.getInstance().getTypeface("regular");
    }

    v.setTypeface(typefaceRegular);
  }

  /**
   * Board face, chosen by setTypefaceByTag for text views tagged "board".
   */
  public static void setTypefaceBoard(TextView v, AssetManager mngr) {

    if (!typefaceSupportsCurrentLanguage()) {
      return;
    }

    if (typefaceBoard == null) {

      FontManager.init(oldDesign(), mngr);
      typefaceBoard = FontManager.getInstance().getTypeface("board");
    }

    v.setTypeface(typefaceBoard);
  }

  /**
   * Unlike the TextView overload, this one ignores a null view. Both share the typeface field, so
   * whichever overload runs first loads the face for the other.
   */
  public static void setTypeface(Button v, AssetManager mngr) {

    if (!typefaceSupportsCurrentLanguage()) {
      return;
    }

    if (v == null) {
      return;
    }

    if (typeface == null) {

      FontManager.init(oldDesign(), mngr);
      typeface = FontManager.getInstance().getTypeface("buttons");
    }

    v.setTypeface(typeface);
  }

  /**
   * Walks the direct children of root and recurses into nested groups; root itself is never
   * restyled, and a non-ViewGroup root does nothing. Button must be tested before TextView because
   * Button is a TextView subclass. Buttons get the buttons face unless tagged "default". Plain
   * TextViews get the buttons face for tag typefacehead and the board face for board, stay
   * unchanged for default, and get the regular face for anything else, including no tag.
   */
  public static void setTypefaceByTag(View root) {
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View child = ((ViewGroup) root).getChildAt(i);

        if (child instanceof Button) {
          if (!"default".equals(child.getTag())) {
            GUITools.setTypeface((TextView) child, root.getContext().getAssets());
          }
        } else if (child instanceof TextView) {
          if ("typefacehead".equals(child.getTag())) {
            GUITools.setTypeface((TextView) child,
                root.getContext().getAssets());
          } else if (!"default".equals(child.getTag())) {
            if ("board".equals(child.getTag())) {
              GUITools.setTypefaceBoard((TextView) child, root.getContext()
                  .getAssets());
            } else {
              GUITools.setTypefaceRegular((TextView) child, root.getContext()
                  .getAssets());
            }
          }
        } else if (child instanceof ViewGroup) {
          setTypefaceByTag(child);
        }

      }
    }
  }

  /**
   * Loads a fresh Animation on each call, so the listener belongs to this run only and is never
   * left on a cached shared instance. r runs from onAnimationEnd, after the animation finishes; a
   * null r just plays it.
   */
  public static void playAnimationThenRun(Context ctx, View v, int animId,
      final Runnable r) {
    Animation anim = AnimationUtils.loadAnimation(ctx, animId);

    if (r != null) {
      anim.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
          r.run();
        }
      });
    }

    v.startAnimation(anim);
  }

  /**
   * Null views are ignored. The bounce animation is cached after the first load and the same
   * object runs on every later button.
   */
  public static void playButtonAnim(Context ctx, View v) {
    if (v == null) {
      return;
    }
    if (bounceAnim == null) {
      bounceAnim = AnimationUtils.loadAnimation(ctx,
          R.anim.buttonbounce);
    }
    v.startAnimation(bounceAnim);
  }

  public static void playRoleInAnim(Context ctx, View v) {
    if (v == null) {
      return;
    }
    if (rollinAnim == null) {
      rollinAnim = AnimationUtils.loadAnimation(ctx, R.anim.rolein);
    }
    v.startAnimation(rollinAnim);
  }

  public static void playFadeInAnim(Context ctx, View v) {
    if (v == null) {
      return;
    }
    if (fadeinAnim == null) {
      fadeinAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
    }
    v.startAnimation(fadeinAnim);
  }

  /**
   * Not cached: a new Animation is loaded on every call, and v must be non-null.
   */
  public static void playSlowFadeInAnim(Context ctx, View v) {
    v.startAnimation(AnimationUtils.loadAnimation(ctx,
        R.anim.slowfadein));
  }

  /**
   * No null check, unlike the bounce, roll-in and fade-in helpers, so a null v throws on
   * startAnimation.
   */
  public static void playMoveInLeftAnim(Context ctx, View v) {

    if (moveinLeftAnim == null) {
      moveinLeftAnim = AnimationUtils.loadAnimation(ctx,
          R.anim.moveinleft);
    }
    v.startAnimation(moveinLeftAnim);
  }

  public static void playMoveInRightAnim(Context ctx, View v) {

    if (moveinRightAnim == null) {
      moveinRightAnim = AnimationUtils.loadAnimation(ctx,
          R.anim.moveinright);
    }
    v.startAnimation(moveinRightAnim);
  }

  public static void playRollDownAnim(Context ctx, View v) {

    if (rolldownAnim == null) {
      rolldownAnim = AnimationUtils.loadAnimation(ctx, R.anim.rolldown);
    }
    v.startAnimation(rolldownAnim);
  }

  public static void playRotateInAnim(Context ctx, View v) {

    if (rotateinAnim == null) {
      rotateinAnim = AnimationUtils.loadAnimation(ctx, R.anim.rotatein);
    }
    v.startAnimation(rotateinAnim);
  }

  /**
   * Item-type names as plain strings. The category arrays below refer to these constants, so
   * changing a value changes every array it appears in.
   */
  public static final String PET_COACH_PULLOVER = "Coach Pullover";
  public static final String PET_EASTEREGG = "Easteregg";
  public static final String PET_SURPRISE = "Surprise";
  public static final String PET_COACH_PULLOVER_ACTIVE = "Coach Pullover activated";
  public static final String PET_CONCENTRATED_FEED = "Concentrated Feed";
  public static final String PET_CONCENTRATED_FEED_ACTIVE = "Concentrated Feed activated";
  public static final String PET_OTHER = "Other";
  public static final String PET_BOOST = "Boost";
  public static final String PET_PRESENT = "Present";
  public static final String PET_COACH_ACTION_POINT = "Coach Action Point";
  public static final String PET_LEAGUE = "League";
  public static final String PET_FANSHOP = "Fanshop";
  public static final String PET_RESTAURANT = "Restaurant";
  public static final String PET_RELOCATION = "Relocation";
  public static final String PET_AIRPORT = "Airport";
  public static final String PET_FRIENDLYTOUR = "FriendlyTour";
  public static final String PET_TOURNAMENTACCESS = "Tournament Access Pass";
  public static final String PET_SPONSORCONTRACT = "Sponsor Contract";
  public static final String PET_STADIUM = "Stadium";
  public static final String PET_TRAININGCAMP = "Training Camp";
  public static final String PET_DEBT = "Debt";
  public static final String PET_ICU = "ICU";
  public static final String PET_TRAININGCENTER = "Training Center";
  public static final String PET_VILLA = "Villa";
  public static final String PET_BUILDING_SITE = "Building Site";
  public static final String PET_CAMPAIGN = "Campaign";
  public static final String PET_ROOKIECONTRACT = "Rookie Contract";
  public static final String PET_ROOKIE_POINT = "Rookie Point";
  public static final String PET_ASSISTANT_COACH = "Assistant Coach";
  public static final String PET_PROVISIONAL_STANDS = "Provisional Stands";
  public static final String PET_REGIONAL_CUP_SILVER = "Regional Cup Silver";
  public static final String PET_REGIONAL_CUP_GOLD = "Regional Cup Gold";
  public static final String PET_CARPARK = "Carpark";
  public static final String PET_PARKINGDECK = "Parking Deck";
  public static final String PET_PLAYER_CONTRACT = "Player Contract";
  public static final String PET_CUP = "Cup";
  public static final String PET_RENAME = "Rename";
  public static final String PET_KIOWORLDCUP = "KiO World Cup";
  public static final String PET_KIOCLANCUP = "Clan Cup";
  public static final String PET_KIOJUNIORCUP = "KiO Junior Cup";
  public static final String PET_KIOCUP = "KiO Cup";
  public static final String PET_KIOAMATEURCUP = "KiO Amateur Cup";
  public static final String PET_KIOPLATINUMCUP = "KiO Platinum Cup";
  public static final String PET_ENERGYDRINK = "Energydrink";
  public static final String PET_RENAME_PLAYER = "Rename Player";
  public static final String PET_RENAME_STADIUM = "Rename Stadium";
  public static final String PET_OFFICE = "Office";
  public static final String PET_COLLECTIBLE = "Collectible";
  public static final String PET_SPONSOR_EVENT = "Sponsor Event";
  public static final String PET_SPECIALIST_TRAINING = "Specialist Training";
  public static final String PET_MAGIC_SHOES = "Magic Shoes";
  public static final String PET_FLAGS = "Flags";
  public static final String PET_CRYSTAL_BALL = "Crystal Ball";
  public static final String PET_SURPRISEPACK = "Surprise Pack";
  public static final String PET_KIOGALAXYCUP = "KiO Galaxy Cup";
  public static final String PET_BEERSTAND = "Beerstand";
  public static final String PET_SAUSAGESTAND = "Sausagestand";
  public static final String PET_FITNESSCOACH = "Fitnesscoach";
  public static final String PET_ARCHIVIST = "Archivist";
  public static final String PET_CHIPSSTAND = "Chipsstand";
  public static final String PET_SLOTMACHINE = "Slotmachine";
  public static final String PET_SCOUT = "Scout";
  public static final String PET_MASCOT = "Mascot";
  public static final String PET_VIP_BOX = "VIP Box";
  public static final String PET_COACH_COURSE = "Coach Course";
  public static final String PET_MENTAL_COACH = "Mental Coach";
  public static final String PET_KIT_DESIGN = "Kit Design";
  public static final String PET_WONDER_SOCKS = "Wondersocks";
  public static final String PET_TREASURE = "Treasure";
  public static final String PET_WORKER = "Worker";
  public static final String PET_SECRETARY = "Secretary";
  public static final String PET_CLAN_AGENT = "Clan Agent";
  public static final String PET_FAN_CLUB = "Fan Club";
  public static final String PET_JET = "Jet";
  public static final String PET_LEAGUE_CUP = "KiO League Cup";
  public static final String PET_COACH = "Coach";
  public static final String PET_ACADEMY = "Academy";
  public static final String PET_KIOTITANCUP = "KiO Titan Cup";
  public static final String PET_TRAININGCENTER2 = "Training Center II";
  public static final String PET_REFURBISHMENT = "Stadium Refurbishment";
  public static final String PET_TACTICS = "Tactics";
  public static final String PET_JUNIOR_LEAGUE = "KiO Junior League";
  public static final String PET_ENLIGHTENMENT = "Enlightenment";
  public static final String PET_REVELATION = "Revelation";
  public static final String PET_CATERING = "Catering";
  public static final String PET_LEAGUE_LICENSE = "League License";
  public static final String PET_BETA_TEST_LEAGUE = "Beta Test League";
  public static final String PET_KIOAMATEUR_LEAGUE = "KiO Amateur League";
  public static final String PET_WEEKLYCUP_Q_NAME = "KiO Universe Cup Qualifier";
  public static final String PET_WEEKLYCUP = "KiO Universe Cup";
  public static final String PET_PROLONGATION = "Prolongation";
  public static final String PET_TACTICS_ALMANAC = "Tactics Almanac";
  public static final String PET_LEAGUE_CANCELLATION = "League Cancellation";
  public static final String PET_CLAN_FOUNDATION = "Clan Foundation";
  public static final String PET_CLAN_DELETION = "Clan Deletion";
  public static final String PET_ROCK_CONCERT = "Rock Concert";
  public static final String PET_TRAININGFIELD = "Training Field";
  public static final String PET_KIOCHAMPIONTROPHY = "KiO Champion Trophy";
  public static final String PET_CLAN_CHALLENGE = "Clan Challenge";
  public static final String PET_MEGA_CHALLENGE = "Mega Challenge";
  public static final String PET_TOURNAMENT_TICKET = "Tournament Ticket";
  public static final String PET_CLAN_CHAMPIONSHIP_MEDAL = "Clan Championship Medal";
  public static final String PET_KIOSILVERCUP = "KiO Silver Cup";
  public static final String PET_REGIONAL_CUP_PLATINUM = "Regional Cup Platinum";
  public static final String PET_SPECIALIST_ERASER = "Specialist Eraser";

  /**
   * Categories overlap: PET_FAN_CLUB appears both here and in INVENTORY_CATEGORY_FANS.
   */
  public static final String[] INVENTORY_CATEGORY_PERSONELL = { PET_MASCOT,
      PET_OTHER, PET_COACH, PET_ARCHIVIST, PET_FITNESSCOACH, PET_SCOUT,
      PET_ASSISTANT_COACH, PET_WORKER, PET_SECRETARY, PET_MENTAL_COACH,
      PET_CLAN_AGENT, PET_FAN_CLUB };

  public static final String[] INVENTORY_CATEGORY_FANS = { PET_FAN_CLUB };

  public static final String[] INVENTORY_CATEGORY_STADIUM = { PET_SAUSAGESTAND,
      PET_FANSHOP, PET_RESTAURANT, PET_BEERSTAND, PET_CHIPSSTAND,
      PET_SLOTMACHINE, PET_VIP_BOX, PET_CATERING };

  public static final String[] INVENTORY_CATEGORY_INFRASTRUCTURE = { PET_STADIUM,
      PET_JET, PET_TRAININGCENTER, PET_TRAININGFIELD, PET_TRAININGCENTER2,
      PET_REFURBISHMENT, PET_AIRPORT, PET_OFFICE, PET_ACADEMY, PET_VILLA,
      PET_PARKINGDECK, PET_CARPARK, PET_BUILDING_SITE, PET_TACTICS };

  public static final String[] INVENTORY_CATEGORY_TROPHIES = { PET_KIOCUP,
      PET_KIOJUNIORCUP, PET_KIOAMATEURCUP, PET_KIOPLATINUMCUP, PET_KIOTITANCUP,
      PET_WEEKLYCUP, PET_KIOCHAMPIONTROPHY, PET_REGIONAL_CUP_SILVER,
      PET_REGIONAL_CUP_GOLD, PET_REGIONAL_CUP_PLATINUM, PET_KIOGALAXYCUP,
      PET_KIOCLANCUP, PET_KIOWORLDCUP, PET_LEAGUE_CUP, PET_CUP };

  /**
   * One item can belong to several groups. PET_SPONSORCONTRACT also appears in SPONSORING and
   * HELPER, and PET_DEBT and PET_TOURNAMENTACCESS also appear in HELPER.
   */
  public static final String[] INVENTORY_CATEGORY_PAPERWORK = {
      PET_SPONSORCONTRACT, PET_ROOKIECONTRACT, PET_TOURNAMENTACCESS,
      PET_LEAGUE_LICENSE, PET_DEBT, PET_TOURNAMENT_TICKET,
      PET_LEAGUE_CANCELLATION, PET_PROLONGATION, GUITools.PET_COLLECTIBLE,
      PET_PLAYER_CONTRACT };

  public static final String[] INVENTORY_CATEGORY_OTHER = { PET_TRAININGCAMP,
      PET_KIT_DESIGN, PET_PRESENT, PET_SURPRISE, PET_WONDER_SOCKS, PET_CAMPAIGN,
      PET_ENERGYDRINK, PET_RELOCATION, PET_RENAME, PET_FLAGS, PET_EASTEREGG,
      PET_COACH_PULLOVER, PET_COACH_PULLOVER_ACTIVE, PET_CRYSTAL_BALL,
      PET_ROOKIE_POINT, GUITools.PET_COACH_ACTION_POINT,
      GUITools.PET_CONCENTRATED_FEED, GUITools.PET_CONCENTRATED_FEED_ACTIVE,
      PET_MEGA_CHALLENGE, PET_RENAME_STADIUM, PET_RENAME_PLAYER, PET_FRIENDLYTOUR, PET_ROCK_CONCERT,
      PET_SURPRISEPACK, PET_CLAN_FOUNDATION, PET_TACTICS_ALMANAC, PET_CLAN_DELETION };

  /**
   * Two entries are string literals with no matching constant in this class.
   */
  public static final String[] INVENTORY_CATEGORY_RARE = { PET_TREASURE, PET_ENLIGHTENMENT, PET_REVELATION,
      GUITools.PET_SPECIALIST_TRAINING, PET_MAGIC_SHOES,
      "Boost_enlightenment", "Boost_protein",
      GUITools.PET_SPONSOR_EVENT, PET_SPECIALIST_ERASER };

  public static final String[] INVENTORY_CATEGORY_BOOSTS = { GUITools.PET_BOOST };
  
  public static final String[] INVENTORY_CATEGORY_SPONSORING = {GUITools.PET_CAMPAIGN, GUITools.PET_SPONSORCONTRACT};

  public static final String[] INVENTORY_CATEGORY_CONTRACTS = {
      GUITools.PET_PLAYER_CONTRACT };

  public static final String[] INVENTORY_CATEGORY_HELPER = {
      GUITools.PET_ENERGYDRINK, GUITools.PET_RENAME,
      GUITools.PET_RENAME_PLAYER, GUITools.PET_RENAME_STADIUM,
      GUITools.PET_KIT_DESIGN, GUITools.PET_PRESENT, PET_SURPRISE,
      GUITools.PET_EASTEREGG, GUITools.PET_SURPRISEPACK,
      GUITools.PET_TOURNAMENTACCESS, GUITools.PET_COACH_COURSE,
      GUITools.PET_SPONSORCONTRACT, GUITools.PET_DEBT,
      GUITools.PET_COACH_PULLOVER };

  /**
   * Holds the stadium plus a subset of the stands from INVENTORY_CATEGORY_STADIUM; the slot
   * machine and catering are not included.
   */
  public static final String[] INVENTORY_CATEGORY_INFRA = {
      GUITools.PET_STADIUM, GUITools.PET_SAUSAGESTAND,
      GUITools.PET_FANSHOP, GUITools.PET_RESTAURANT,
      GUITools.PET_BEERSTAND, GUITools.PET_CHIPSSTAND,
      GUITools.PET_VIP_BOX };

  /**
   * Lists only cup and trophy item names, in a fixed sequence; no other item type appears in it.
   */
  public static final String[] INVENTORY_SORT_ORDER = {
      GUITools.PET_WEEKLYCUP, GUITools.PET_KIOGALAXYCUP,
      GUITools.PET_KIOCHAMPIONTROPHY, GUITools.PET_LEAGUE_CUP,
      GUITools.PET_KIOTITANCUP, GUITools.PET_KIOPLATINUMCUP,
      GUITools.PET_KIOCUP, GUITools.PET_KIOAMATEURCUP,
      GUITools.PET_KIOJUNIORCUP, GUITools.PET_KIOCLANCUP,
      GUITools.PET_REGIONAL_CUP_PLATINUM, GUITools.PET_REGIONAL_CUP_GOLD,
      GUITools.PET_REGIONAL_CUP_SILVER };

  /**
   * Filled in the static block below from the first six entries of Settings.PLAYER_POSITIONS, so
   * that array needs at least six elements. A key outside them gets null from get.
   */
  public static final Map<String, Integer> POSITION_COLOR_MAP = new HashMap<String, Integer>();

  static {
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[0],
        Color.parseColor("#d8846f")); // red
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[1],
        Color.parseColor("#c8a7ff")); // purple
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[2],
        Color.parseColor("#9ec1fc")); // blue
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[3],
        Color.parseColor("#72cc85")); // green
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[4],
        Color.parseColor("#fdd651")); // yellow
    POSITION_COLOR_MAP.put(Settings.PLAYER_POSITIONS[5],
        Color.parseColor("#ff8f83")); // red
  }

  /**
   * Four slot colors, indexed 0 to 3.
   */
  public static final int SELECTION_SLOT_COLORS[] = {
      Color.parseColor("#508814"), Color.parseColor("#ff8f83"),
      Color.parseColor("#c8a7ff"), Color.parseColor("#a7efc0") };

  /**
   * One shared generator used by randomColor.
   */
  private static final Random rnd = new Random();

  /**
   * Thresholds: 100 or more is green, above 94 yellow, above 80 up to 94 orange, and everything
   * else red. Example: 94.5 is yellow, 94 is orange, 80 is red.
   */
  public static int getHealthColor(double health) {
    try {
      Resources res = KickItOutApplication.getInstance().getResources();
      if (res == null) {
        return R.color.kio_health_green;
      }
      if (health >= 100) {
        return res.getColor(R.color.kio_health_green);
      } else if (health > 94) {
        return res.getColor(R.color.kio_health_yellow);
      } else if (health > 80 && health <= 94) {
        return res.getColor(R.color.kio_health_orange);
      } else {
        return res.getColor(R.color.kio_health_red);
      }
    } catch (NullPointerException e) {
      return R.color.kio_text;
    }
  }

  /**
   * A null item leaves all three views untouched. The image view is hidden when the drawable
   * lookup gives null, and tvDescr gets the description with building time and upkeep appended by
   * getDescription.
   */
  public static void fillWithShopItem(final BaseKickitoutActivity act,
      ShopItem item, TextView tvItem, ImageView ivItem, TextView tvDescr) {
    if (item != null) {
      tvItem.setText(item.getName());

      Drawable image = act.getDrawable(item.getImage());
      if (image != null) {
        ivItem.setImageDrawable(image);
      } else {
        ivItem.setVisibility(View.GONE);
      }

      tvDescr.setText(getDescription(act, item));
    }
  }

  /**
   * For knockout stages, round 1 gives finals, 2 semifinals, 4 quarterfinals, 8, 16 and 32 the
   * earlier stages, and any other value an empty name. With addSuffix, an odd tournamentRound
   * appends the ko1 label and an even one ko2, so 3 gives ko1 and 4 gives ko2. Other rounds return
   * the league or round label followed by tournamentRound, e.g. "<round> 5".
   */
  public static String getTournamentRoundName(Context c, int round,
      int tournamentRound, boolean isKo, boolean isLeague, boolean addSuffix) {
    if (isKo) {
      String roundName = "";
      if (round == 1) {
        roundName = c.getText(R.string.finals).toString();
      } else if (round == 2) {
        roundName = c.getText(R.string.semifinals).toString();
      } else if (round == 4) {
        roundName = c.getText(R.string.quarterfinals).toString();
      } else if (round == 8) {
        roundName = c.getText(R.string.eighthfinals).toString();
      } else if (round == 16) {
        roundName = c.getText(R.string.sixteenthfinals).toString();
      } else if (round == 32) {
        roundName = c.getText(R.string.thirtysecondfinals).toString();
      }

      if (addSuffix) {
        if (tournamentRound % 2 == 1) {
          roundName = roundName + " " + c.getString(R.string.ko1);
        } else {
          roundName = roundName + " " + c.getString(R.string.ko2);
        }
      }
      return roundName;
    } else {
      if (isLeague) {
        return c.getText(R.string.leagueround) + " " + tournamentRound;
      } else {
        return c.getString(R.string.round) + " " + tournamentRound;
      }
    }
  }

  /**
   * 
   * @param msgType
   *          the message type
   * @return the localized message subject
   */
  public static String getLocalizedMessageSubject(Context c, String msgType) {
    // A null type yields an empty subject. The type is trimmed before every comparison, and each
    // known type maps to a string resource.
    if (msgType == null) {
      return "";
    }
    if ("PLAYER_SOLD".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectPlayerSold)
          .toString();
    } else if ("PLAYER_BUYED".equalsIgnoreCase(msgType
        .trim())) {
      return c.getResources().getText(R.string.messageSubjectPlayerBuyed)
          .toString();
    } else if ("REFUSAL".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectRefusal)
          .toString();
    } else if ("SENT: OFFER".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectSentOffer)
          .toString();
    } else if ("TOURNAMENT_WINNER".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectTournamentWinner)
          .toString();
    } else if ("TOURNAMENT_SECOND".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectTournamentSecond)
          .toString();
    } else if ("PLAYER_RESIGNED".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectPlayerResigned)
          .toString();
    } else if ("PLAYER_WILL_RESIGN".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectPlayerWillResign)
          .toString();
    } else if ("WEEKLY_TOURNAMENT".equalsIgnoreCase(msgType.trim())) {
      // This subject is a fixed literal, not a resource, so it reads the same in every language.
      return "KiO Universe Cup";
    } else if ("BUDDY_INVITATION".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectBuddyInvitation)
          .toString();
    } else if ("OFFER".equals(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectOffer).toString();
    } else if ("INSIGHT".equals(msgType.trim())) {
      return c.getResources().getText(R.string.messageSubjectInsight)
          .toString();
    } else if ("PRESENT".equals(msgType.trim())) {
      return c.getResources().getText(R.string.present).toString();
    } else if ("PACK_PURCHASED".equals(msgType.trim())) {
      return c.getResources().getText(R.string.pack_opened).toString();
    } else if ("APPLY".equals(msgType.trim())) {
      return c.getResources().getText(R.string.clan_admin).toString();
    } else if ("BANKRUPT".equalsIgnoreCase(msgType.trim())) {
      return c.getResources().getText(R.string.bankrupt).toString();
    } else {
      // language-specific text?
      if (msgType.trim().startsWith("$")) {
        String localized = extractLocalizedMessage(
            msgType,
            c.getResources().getConfiguration().locale
                .getLanguage());
        if (localized.length() == 0) {
          msgType = extractLocalizedMessage(msgType, "en");
        } else {
          msgType = localized;
        }
      }
      return msgType;
    }
  }

  /**
   * Splits on '$' and returns the text after the first segment that starts with "<lang>:".
   * Example: "$en:Hello$de:Hallo" with lang "de" yields segments "", "en:Hello" and "de:Hallo",
   * and returns Hallo. The prefix is matched in lowercase, so segment tags must be lowercase. No
   * match gives "", which callers use to fall back to English.
   */
  private static String extractLocalizedMessage(String descr,
      String lang) {
    SimpleStringSplitter split = new SimpleStringSplitter('$');
    split.setString(descr.trim());
    while (split.hasNext()) {
      String msg = split.next();
      if (msg.startsWith(lang.toLowerCase() + ":")) {
        return msg.substring(lang.length() + 1);
      }
    }
    return "";
  }

  /**
   * descr must be non-null. After localization, $b is replaced with bname. date is epoch
   * milliseconds as text and is appended in parentheses as a short date-time unless it is empty or
   * "0"; non-numeric text throws NumberFormatException.
   */
  public static String getLocalizedMascotDescription(Context ctx, String descr,
      String bname, String date) {
    // language-specific text?
    if (descr.trim().startsWith("$")) {
      String localized = extractLocalizedMessage(descr, ctx
          .getResources().getConfiguration().locale.getLanguage());
      if (localized.length() == 0) {
        descr = extractLocalizedMessage(descr, "en");
      } else {
        descr = localized;
      }
    }

    String ret = descr.replace("$b", bname);
    if (!TextUtils.isEmpty(date) && !"0".equals(date)) {
      ret += " ("
          + formatDateTime(
              new Date(Long.parseLong(date)),
              ctx.getResources().getConfiguration().locale)
          + ")";
    }
    return ret;
  }

  /**
   * msg is a comma-separated payload whose fields fill the template placeholders in a fixed order,
   * so each branch needs at least as many fields as it reads before any optional ones. Numeric
   * fields are parsed and throw NumberFormatException when malformed, and type must be non-null
   * because it is trimmed directly.
   */
  public static String getLocalizedMessageBody(
      BaseKickitoutActivity activity, String type, String msg) {

    // Fields: player id, name, fee formatted with formatPrice, then an optional value for $t.
    // Example: "17,Smith,250000" fills $pid=17, $n=Smith and $f=250,000 in an English locale, and
    // leaves $t in place.
    if ("PLAYER_SOLD".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messagePlayerSold);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$pid", split.next());
      s = s.replace("$n", split.next());
      s = s.replace("$f", formatPrice(Long.parseLong(split.next())));
      if (split.hasNext()) {
        s = s.replace("$t", split.next());
      }
      return s;

    } else if ("PLAYER_BUYED".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messagePlayerBuyed);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$pid", split.next());
      s = s.replace("$n", split.next());
      s = s.replace("$f", formatPrice(Long.parseLong(split.next())));
      if (split.hasNext()) {
        s = s.replace("$t", split.next());
      }
      return s;
    } else if ("REFUSAL".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messageRefusal);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$pid", split.next());
      s = s.replace("$t", split.next());
      if (split.hasNext()) {
        s = s.replace("$p", split.next());
      }
      if (split.hasNext()) {
        s = s.replace("$b", split.next());
      }
      return s;
    } else if ("TOURNAMENT_WINNER".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messageTournamentWinner);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$n", split.next());
      s = s.replace("$c", split.next());
      s = s.replace("$p", split.next());
      return s;

    } else if ("TOURNAMENT_SECOND".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messageTournamentSecond);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$n", split.next());
      s = s.replace("$c", split.next());
      s = s.replace("$p", split.next());
      return s;
    } else if ("PLAYER_RESIGNED".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messagePlayerResigned);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$pid", split.next());
      s = s.replace("$n", split.next());
      s = s.replace("$a", split.next());
      return s;
    } else if ("PLAYER_WILL_RESIGN".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messagePlayerWillResign);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$pid", split.next());
      s = s.replace("$n", split.next());
      s = s.replace("$a", split.next());
      s = s.replace("$r", split.next());

      return s;
    } else if ("WEEKLY_TOURNAMENT".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messageWeeklyTournament);

      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace(
          "$d",
          formatDateTime(new Date(Long.parseLong(split.next())),
              activity.getResources().getConfiguration().locale));

      return s;
    } else if ("BUDDY_INVITATION".equalsIgnoreCase(type.trim())) {
      String s = activity.getString(R.string.messageBuddyInvitation);
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      s = s.replace("$id", split.next());
      s = s.replace("$n", split.next());
      return s;
    } else if ("INSIGHT".equalsIgnoreCase(type.trim())) {
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      String insightText = "";
      String action = split.next();

      Player player = activity.getPlayer(Long.parseLong(split.next()));
      if (player != null) {
        int mnts = Integer.parseInt(split.next());
        String additional = split.hasNext() ? split.next() : "";

        if ("mindiff".equalsIgnoreCase(action)) {
          insightText = activity.getString(R.string.messageInsightMin);
        }

        if ("maxdiff".equalsIgnoreCase(action)) {
          insightText = activity.getString(R.string.messageInsightMax);
        }

        insightText = insightText.replace(
            "$n",
            player.getFirstname() + " " + player.getName());
        insightText = insightText.replace("$p", Integer.toString(mnts));
        insightText = insightText.replace("$q", additional);

      }

      return insightText;
    } else if ("OFFER".equalsIgnoreCase(type.trim())
        || "SENT: OFFER".equalsIgnoreCase(type.trim())) {

      String offerTxt = "";
      if ("OFFER".equalsIgnoreCase(type.trim())) {
        offerTxt = activity.getString(R.string.messageOffer);
      }
      if ("SENT: OFFER".equalsIgnoreCase(type.trim())) {
        offerTxt = activity.getString(R.string.messageSentOffer);
      }

      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      // Narrowed to int for the cached-player lookup.
      long playerId = Long.parseLong(split.next());
      Player player = MyPlayersHolder.getInstance().findCachedPlayer(
          (int) playerId);
      String transferFee = player == null ? "" : formatPrice(player.getTransferFee());
      String playerName = "";
      if (player != null) {
        playerName = player.getName();
      }

      long bid = Long.parseLong(split.next());
      int teamId = Integer.parseInt(split.next());

      // When a team name is present, $n is filled here and teamId is zeroed, so the final step
      // skips the team lookup and finds no $n left to replace.
      if (split.hasNext()) {
        // team name included
        offerTxt = offerTxt.replace("$n", split.next());
        teamId = 0;

        if (split.hasNext()) {
          transferFee = formatPrice(Long.parseLong(split.next()));

          if (split.hasNext()) {
            playerName = split.next();
          }
        }

      }

      offerTxt = offerTxt.replace("$b", formatPrice(bid));
      offerTxt = offerTxt.replace("$p", playerName);

      offerTxt = offerTxt.replace("$v", transferFee);

      // Without a name field, a non-zero team id is resolved through TeamsCache and 0 gives the
      // localized "somebody". Example: "42,15000,7" shows bid 15000 and names team 7 from the
      // cache.
      String somebody = activity.getString(R.string.somebody);
      return offerTxt.replace("$n", teamId != 0
          ? TeamsCache.getInstance().getTeam(teamId).getName() : somebody);
    } else if ("PRESENT".equalsIgnoreCase(type.trim())) {

      String presentString = activity.getString(R.string.messagePresentFromBuddy);

      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      String buddy = split.next();

      presentString = presentString.replace("$t", buddy);
      return presentString;

    } else if ("PACK_PURCHASED".equalsIgnoreCase(type.trim())) {
      // The first field is parsed only to check that it is an integer; the pack name in the second
      // field is returned as the whole body.
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      // pack id
      Integer.valueOf(split.next());
      String packName = split.next();
      return packName;

    } else if ("APPLY".equalsIgnoreCase(type.trim())) {
      // Four fields fill $c, $t, $i and $p in that order.
      SimpleStringSplitter split = new SimpleStringSplitter(',');
      split.setString(msg);
      String s = activity.getString(R.string.message_apply_clan);
      s = s.replace("$c", split.next());
      s = s.replace("$t", split.next());
      s = s.replace("$i", split.next());
      s = s.replace("$p", split.next());
      return s;
    } else if ("BANKRUPT".equalsIgnoreCase(type.trim())) {
      return activity.getString(R.string.msg_bankrupt);
    } else {
      // language-specific text?
      if (type.trim().startsWith("$")) {
        String localized = extractLocalizedMessage(
            msg,
            activity.getResources().getConfiguration().locale
                .getLanguage());
        if (localized.length() == 0) {
          msg = extractLocalizedMessage(msg, "en");
        } else {
          msg = localized;
        }
      }
      return msg;
    }
  }

  /**
   * Null gives an empty string; otherwise SHORT date plus SHORT time for the given locale.
   */
  public static String formatDateTime(final Date date, Locale locale) {
    if (date == null) {
      return "";
    }
    java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(
        java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, locale);
    return format.format(date);
  }

  /**
   * Date-only counterpart of formatDateTime, with the same null rule.
   */
  public static String formatDate(final Date date, Locale locale) {
    if (date == null) {
      return "";
    }

    java.text.DateFormat format = java.text.DateFormat.getDateInstance(
        java.text.DateFormat.SHORT, locale);
    return format.format(date);
  }

  /**
   * Each non-empty comma-separated field is epoch milliseconds and is appended with a leading
   * space. So "1000,,2000" gives two dates, each preceded by a space, and an empty list gives "".
   * A non-numeric field throws.
   */
  public static String formatDates(String millisList, Locale locale) {
    SimpleStringSplitter split = new SimpleStringSplitter(',');
    split.setString(millisList);
    String ret = "";
    while (split.hasNext()) {
      String stamp = split.next();
      if (stamp.length() > 0) {
        ret += " "
            + java.text.DateFormat.getDateInstance(
                java.text.DateFormat.SHORT, locale).format(
                new Date(Long.parseLong(stamp)));
      }
    }
    return ret;
  }

  /**
   * Only BUDDY_INVITATION, in any case and after trimming, returns true; msgType must be non-null.
   */
  public static boolean isMessageWithActivationButton(String msgType) {
    if ("BUDDY_INVITATION".equalsIgnoreCase(msgType.trim())) {
      return true;
    }
    return false;
  }

  /**
   * Looks up the string resource coachcomment_<coachId>_<commentId> by name in a fixed package;
   * coach 3, comment 7 gives coachcomment_3_7. A missing resource (id 0) or any exception yields
   * "".
   */
  public static String getCoachComment(Context ctx, int coachId, int commentId) {
    String ret = "";
    String idName = "coachcomment_" + coachId + "_" + commentId;
    try {
      int compid = ctx.getResources().getIdentifier(idName, "string",
          "de.elvevio.android.kickngoal");
      if (compid > 0) {
        ret = ctx.getString(compid);
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Groups digits with the default locale's NumberFormat: 1234567 becomes 1,234,567 in an English
   * locale and 1.234.567 in a German one.
   */
  public static String formatPrice(long price) {
    StringBuffer buf = NumberFormat.getInstance().format(price,
        new StringBuffer(), new FieldPosition(0));

    return buf.toString();
  }

  /**
   * Up to 100 seconds shows seconds. Under an hour it shows whole minutes, truncated, so 119 gives
   * 1 min. Under a day it shows hours plus leftover minutes, e.g. 3700 gives 1 hours 1 min. Beyond
   * that it shows days, hours and minutes, e.g. 90061 gives 1 days 1 hours 1 min, always with the
   * localized unit strings.
   */
  public static String formatTimespan(Context ctx, int seconds) {
    if (seconds <= 100) {
      return Integer.toString(seconds) + " " + ctx.getString(R.string.sec);
    } else if (seconds < 3600) {
      return Integer.toString((seconds / 60)) + " " + ctx.getString(R.string.min);
    } else if (seconds < 24 * 3600) {
      return Integer.toString((seconds / 3600)) + " " + ctx.getString(R.string.hours) + " "
          + Integer.toString((seconds) / 60 % 60) + " " + ctx.getString(R.string.min);
    } else {
      int hours = (seconds / 3600);
      return Integer.toString((hours / 24)) + " " + ctx.getString(R.string.days) + " "
          + Integer.toString((hours % 24)) + " " + ctx.getString(R.string.hours)
          + " " + Integer.toString((seconds) / 60 % 60) + " " + ctx.getString(R.string.min);
    }
  }

  /**
   * Three dots are appended after cutting, so the result can be up to maxLen + 3 characters:
   * "abcdefg" with 5 gives abcde...
   */
  public static String abbreviate(String s, int maxLen) {
    return (s.length() > maxLen) ? (s.substring(0, maxLen) + "...") : s;
  }

  /**
   * Leagues whose countries include de, at or ch keep the dotted form, such as 2. All others get
   * English ordinals: 1st, 2nd, 3rd, and the level plus th for every other level, e.g. 4th.
   */
  public static String formatLeagueDivisionNo(League league) {
    String tmpLevel = Integer.toString(league.getLevel()) + ".";
    if (!(league.getCountries().contains("de")
        || league.getCountries().contains("at") || league.getCountries()
        .contains("ch"))) {
      switch (league.getLevel()) {
      case 1:
        tmpLevel = "1st";
        break;
      case 2:
        tmpLevel = "2nd";
        break;
      case 3:
        tmpLevel = "3rd";
        break;
      default:
        tmpLevel = Integer.toString(league.getLevel()) + "th";
        break;
      }
    }

    return tmpLevel;
  }

  /**
   * Produces a font tag whose color is RGB_KIO_RED after '#', wrapped around text.
   */
  public static String addFontTagRed(String text) {
    String newText = "<font color=\"#" + RGB_KIO_RED + "\">" + text + "</font>";
    return newText;
  }

  public static String addFontTagRedIf(String text, boolean redIf) {
    if (redIf) {
      return addFontTagRed(text);
    }
    return text;
  }

  /**
   * true gives the red tag, false the green one.
   */
  public static String addFontTagRedOrGreen(String text, boolean red) {
    if (red) {
      return addFontTagRed(text);
    }
    return addFontTagGreen(text);
  }

  /**
   * Computes the hex string on each call, unlike red and green, which use precomputed constants,
   * so a changed KIO_TEXTCOLOR_HIGHLIGHT_INT takes effect immediately.
   */
  public static String addFontTagHighlight(String text) {
    String newText = "<font color=\"#"
        + colorString(KIO_TEXTCOLOR_HIGHLIGHT_INT) + "\">" + text + "</font>";
    return newText;
  }

  public static String addFontTagGreen(String text) {
    String newText = "<font color=\"#" + RGB_KIO_GREEN + "\">" + text
        + "</font>";
    return newText;
  }

  public static String addBoldTag(String text) {
    String newText = "<b>" + text + "</b>";
    return newText;
  }

  /**
   * Makes the view visible before matching. A value other than left, right or both
   * (case-insensitive), including null, leaves whatever image the view already showed.
   */
  public static void fillImageViewWithFeet(ImageView iv, String foot) {
    iv.setVisibility(View.VISIBLE);
    if ("left".equalsIgnoreCase(foot)) {
      iv.setImageResource(R.drawable.playerfeet_left);
    }
    if ("right".equalsIgnoreCase(foot)) {
      iv.setImageResource(R.drawable.playerfeet_right);
    }
    if ("both".equalsIgnoreCase(foot)) {
      iv.setImageResource(R.drawable.playerfeet_both);
    }

  }

  /**
   * Asks the activity for the challenge_<property> string, passing the challenge's description as
   * the default argument, then puts the target number in place of $t.
   */
  public static String getLocalizedChallengeSubject(
      BaseKickitoutActivity activity, Challenge c) {
    String s = activity.getStringDef("challenge_" + c.getProperty(),
        c.get("description"));
    s = s.replace("$t", Integer.toString(c.getTarget()));
    return s;
  }

  /**
   * awardDescr is a ';'-separated list of ','-separated entries, and the first entry tagged IE
   * decides the image. Its name and variant are lowercased in English, with spaces turned into
   * underscores, so name Magic Shoes with variant Gold looks up drawable magic_shoes_gold.
   * getIdentifier returns 0 when no such drawable exists. A null descriptor or one with no IE
   * entry gives the generic challenge icon.
   */
  public static int getChallengeAwardImage(BaseKickitoutActivity activity,
      Challenge c) {
    String awardDescr = c.getAwardDescr();
    if (awardDescr == null) {
      return R.drawable.challenge;
    }
    SimpleStringSplitter split = new SimpleStringSplitter(';');
    split.setString(awardDescr);
    while (split.hasNext()) {
      String entry = split.next();
      // Empty entries, such as the one after a trailing ';', are skipped.
      if (entry.length() > 0) {
        SimpleStringSplitter entryParts = new SimpleStringSplitter(',');
        entryParts.setString(entry);
        String prefix = entryParts.next();
        if ("IE".equals(prefix)) {
          // The amount field is parsed only to validate it.
          Integer.parseInt(entryParts.next());
          String name = entryParts.next();
          String variant = entryParts.next();

          String tmpImageName = name.toLowerCase(Locale.ENGLISH).replace(' ', '_');
          if (!TextUtils.isEmpty(variant)) {
            tmpImageName += "_"
                + variant.toLowerCase(Locale.ENGLISH).replace(' ', '_');
          }
          return activity.getResources().getIdentifier(
              tmpImageName, "drawable",
              "de.elvevio.android.kickngoal");
        }
      }
    }
    return R.drawable.challenge;
  }

  /**
   * Builds a comma-joined summary from the same ';' and ',' descriptor. Entry layouts: IE
   * amount,name,variant; YP count plus four integers; SU count plus three integers; CS count,name;
   * MO morale,team; SE an extension key. Unknown tags are skipped, and a null descriptor gives "".
   * Example: "IE,2,Energydrink,Gold;MO,5,7" gives "2x <item name>, <morale> +5".
   */
  public static String getLocalizedChallengeAwardDescription(
      BaseKickitoutActivity activity, Challenge c) {
    String awardDescr = c.getAwardDescr();
    String ret = "";
    if (awardDescr == null) {
      return "";
    }
    SimpleStringSplitter split = new SimpleStringSplitter(';');
    split.setString(awardDescr);
    while (split.hasNext()) {
      String entry = split.next();
      if (entry.length() > 0) {
        SimpleStringSplitter entryParts = new SimpleStringSplitter(',');
        entryParts.setString(entry);
        String prefix = entryParts.next();
        if ("IE".equals(prefix)) {
          // item
          int amount = Integer.parseInt(entryParts.next());
          String name = entryParts.next();
          String variant = entryParts.next();

          if (ret.length() > 0) {
            ret += ", ";
          }
          String s = InventoryItemVisualizer.getName(activity, name, variant);
          // The $q and $d placeholders in the item name are replaced with ?.
          s = s.replace("$q", "?");
          s = s.replace("$d", "?");

          ret += Integer.toString(amount) + "x " + s;

        } else if ("YP".equals(prefix)) {
          // youth player

          int count = Integer.parseInt(entryParts.next());
          // The four trailing integers are parsed only to validate them; only the count is shown.
          Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());

          if (ret.length() > 0) {
            ret += ", ";
          }
          ret += Integer.toString(count) + " " + activity.getString(
              R.string.player);
        } else if ("SU".equals(prefix)) {
          // stadium upgrades

          int count = Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());
          Integer.parseInt(entryParts.next());

          if (ret.length() > 0) {
            ret += ", ";
          }
          // The count picks a string resource by name through the activity's String-keyed
          // getString, so count 2 reads stadium2.
          ret += activity.getString("stadium" + Integer.toString(count));
        } else if ("CS".equals(prefix)) {
          // clan prestige

          int count = Integer.parseInt(entryParts.next());
          String name = entryParts.next();

          if (ret.length() > 0) {
            ret += ", ";
          }
          ret += activity.getString(R.string.clan_prestige) + " +"
              + Integer.toString(count);

        } else if ("MO".equals(prefix)) {
          // morale
          int morale = Integer.parseInt(entryParts.next());
          String team = entryParts.next();

          if (ret.length() > 0) {
            ret += ", ";
          }
          ret += activity.getString(R.string.morale) + " +"
              + Integer.toString(morale);
        } else if ("SE".equals(prefix)) {
          // player extension
          String ext = entryParts.next();
          if (ret.length() > 0) {
            ret += ", ";
          }
          // Reads the string resource extset_<key> through the same String-keyed lookup.
          ret += activity.getString("extset_" + ext);
        }
      }
    }
    return ret;
  }

  /**
   * Divides cents by 100 as a float, formats with the default locale and prefixes a euro sign
   * whatever the locale. In an English locale 499 gives €4.99 and 500 gives €5, with no trailing
   * zeros.
   */
  public static String formatExtensionPrice(int priceCents) {
    StringBuffer buf = NumberFormat.getInstance().format(priceCents / 100f,
        new StringBuffer(), new FieldPosition(0));
    buf.insert(0, "\u20AC");
    return buf.toString();
  }

  /**
   * String-key variant: looks up coachcomment_<commentKey> and logs the missing name at debug
   * level when the id is 0. Exceptions still yield "".
   */
  public static String getCoachComment(Context ctx, String commentKey) {
    String ret = "";
    String idName = "coachcomment_" + commentKey;
    try {
      int compid = ctx.getResources().getIdentifier(idName, "string",
          "de.elvevio.android.kickngoal");
      if (compid > 0) {
        ret = ctx.getString(compid);
      } else {
        Log.d("KiO", "not found: " + idName);
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Appends building time in hours and upkeep, each after a middle-dot separator and only when
   * positive, e.g. "desc · <building time>: 6 <hours>".
   */
  public static String getDescription(Context ctx, ShopItem item) {
    String descr = item.getDescription();
    if (item.getBuildingTimeHours() > 0) {
      descr += " \u00b7 " + ctx.getString(R.string.building_time) + ": "
          + item.getBuildingTimeHours() + " " + ctx.getString(R.string.hours);
    }
    if (item.getUpkeep() > 0) {
      descr += " \u00b7 " + ctx.getString(R.string.upkeep) + ": "
          + item.getUpkeep();
    }
    return descr;
  }

  /**
   * A count of zero or less gives ""; 'x' with 3 gives xxx.
   */
  public static String multipleChars(char c, int count) {
    String ret = "";
    for (int i = 0; i < count; i++) {
      ret += c;
    }
    return ret;
  }

  /**
   * Only these eight exact strings count; any other score or spacing, such as 3:0 or "1 : 0",
   * returns false.
   */
  public static boolean isCloseResult(String result) {
    return "0:0".equals(result) || "1:0".equals(result)
        || "1:1".equals(result) || "0:1".equals(result)
        || "2:1".equals(result) || "1:2".equals(result)
        || "2:2".equals(result) || "2:3".equals(result);
  }

  /**
   * Below API 13 it uses ARGB_4444, two bytes per pixel instead of the four of ARGB_8888, which
   * halves bitmap memory on those devices.
   */
  public static Bitmap.Config preferredBitmapOptions() {
    if (Build.VERSION.SDK_INT < 13) {
      return Bitmap.Config.ARGB_4444;
    }
    return Bitmap.Config.ARGB_8888;
  }

  /**
   * Devices below API 13 get 64, newer ones 100.
   */
  public static int preferredBitmapSampleSize() {
    if (Build.VERSION.SDK_INT < 13) {
      return 64;
    }
    return 100;
  }

  /**
   * Returns 0 for null, empty, any non-digit character (including a minus sign, so negatives give
   * 0) and digit strings beyond int range such as "2147483648".
   */
  public static int parseIntSafe(String s) {
    if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        // too large for an int
        return 0;
      }
    }
    return 0;
  }

  /**
   * Picks uniformly from Settings.COLORS, which must be non-empty.
   */
  public static String randomColor() {
    return Settings.COLORS[rnd.nextInt(Settings.COLORS.length)];
  }

  /**
   * Despite taking milliseconds, formats only the time of day in SHORT style for the locale, e.g.
   * 2:05 PM in US English.
   */
  public static String formatDateTimeSeconds(long dateTime, Locale locale) {
    Date date = new Date(dateTime);
    java.text.DateFormat format = java.text.DateFormat.getTimeInstance(
        java.text.DateFormat.SHORT, locale);
    return format.format(date);
  }

  /**
   * Splits on commas without trimming and returns the icon of the first tag in this fixed priority
   * list that is present, not the first in the string, so "offer,challenge" gives the challenge
   * icon. Null, or no known tag, gives the messages icon, and " offer" with a leading space does
   * not match.
   */
  public static int getDrawableForMessageTags(String tags) {
    if (tags == null) {
      return R.drawable.menuicon_messages;
    }
    List<String> tagList = Arrays.asList(TextUtils.split(tags, ","));
    if (tagList.contains("challenge")) {
      return R.drawable.challenge;

    } else if (tagList.contains("tournament")) {
      return R.drawable.menuicon_play_tournament;

    } else if (tagList.contains("transfer")) {
      return R.drawable.menuicon_transferlist;

    } else if (tagList.contains("training")) {
      return R.drawable.menuicon_training;

    } else if (tagList.contains("insight")) {
      return R.drawable.coach_scout_insight;

    } else if (tagList.contains("coach")) {
      return R.drawable.menuicon_coach;

    } else if (tagList.contains("scout")) {
      return R.drawable.menuicon_scoutlist;

    } else if (tagList.contains("resign")) {
      return R.drawable.will_resign;

    } else if (tagList.contains("rock_concert")) {
      return R.drawable.rock_concert;

    } else if (tagList.contains("buddy")) {
      return R.drawable.menuicon_buddies;

    } else if (tagList.contains("building_site")) {
      return R.drawable.building_site;
    } else if (tagList.contains("promotion")) {
      return R.drawable.menuicon_promotion;
    } else if (tagList.contains("pack")) {
      return R.drawable.menuicon_getpacks;
    } else if (tagList.contains("debt")) {
      return R.drawable.debt;
    } else if (tagList.contains("transferlist")) {
      return R.drawable.menuicon_transferlist;
    } else if (tagList.contains("present")) {
      return R.drawable.present;
    } else if (tagList.contains("enlightenment")) {
      return R.drawable.enlightenment;
    } else if (tagList.contains("rename")) {
      return R.drawable.rename;
    } else if (tagList.contains("crystal_ball")) {
      return R.drawable.crystal_ball;
    } else if (tagList.contains("upkeep")) {
      return R.drawable.menuicon_transactions;
    } else if (tagList.contains("league")) {
      return R.drawable.menuicon_play_league;
    } else if (tagList.contains("rookie_contract")) {
      return R.drawable.rookie_contract;
    } else if (tagList.contains("mascot")) {
      return R.drawable.mascot_sheep;
    } else if (tagList.contains("offer")) {
      return R.drawable.player_offer;
    } else if (tagList.contains("clans")) {
      return R.drawable.clans;
    } else if (tagList.contains("level_up")) {
      return R.drawable.level_up;
    }

    return R.drawable.menuicon_messages;

  }

  /**
   * Clears all three cached typefaces and FontManager's state, so the next setTypeface call
   * initializes FontManager again with the current design flag.
   */
  public static void resetFonts() {
    typefaceRegular = null;
    typeface = null;
    typefaceBoard = null;
    FontManager.reset();
  }

  /**
   * Uses the system display density and truncates: 10 dp at density 2.75 gives 27 px.
   */
  public static int dpToPx(int dp) {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    int px = (int) (dp * displayMetrics.density);
    return px;
  }

  /**
   * Inverse conversion, also truncating: 27 px at density 2.75 gives 9 dp, so a round trip can
   * lose a unit.
   */
  public static int pxToDp(int px) {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    int dp = (int) (px / displayMetrics.density);
    return dp;
  }


  /**
   * Takes the smaller of the width and height ratios, so the child fits the container in both
   * directions. Both views need non-zero sizes, which getWidth and getHeight report only after
   * layout.
   */
  public static void scaleContents(View childToScale, View containerToScaleTo) {
    float heightRatio = (float) containerToScaleTo.getWidth()
        / childToScale.getWidth();
    float widthRatio = (float) containerToScaleTo.getHeight()
        / childToScale.getHeight();
    float maxRatio = Math.min(heightRatio, widthRatio);
    scaleViewAndChildren(childToScale, maxRatio);
  }
  
  /**
   * Scales a tree by the device factor from calcScalingFactor.
   */
  public static void scaleViewAndChildren(View root) {
    scaleViewAndChildren(root, calcScalingFactor());
  }

  /**
   * Divides the smaller screen dimension by 360 dp in pixels. A 1440x2560 screen at density 3
   * gives 1440 / 1080 = 1.333; a 1080x1920 screen at density 3 gives exactly 1.
   */
  public static float calcScalingFactor() {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    int maxDim = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    float scalingFactor = (float) maxDim / (float) dpToPx(360);
    return scalingFactor;
  }
  
  /**
   * Recursive. TextViews get their font size multiplied by getTextScale, not by scalingFactor,
   * while fixed layout sizes, margins and padding of every view use scalingFactor.
   */
  public static void scaleViewAndChildren(View root, float scalingFactor) {

    if (root instanceof TextView) {
      TextView textView  = (TextView)root;
      // An already-tagged TextView returns before its layout and padding are touched as well, so
      // it is scaled at most once. Other views carry no such mark and are scaled again on every
      // call.
      if (textView.getTag(R.id.TAGKEY_SCALED) != null) {
        return;
      }

      float textSize = textView.getTextSize();
      float textScaling = getTextScale();
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * textScaling);
      // The tag stores the applied text scale and serves as the already-scaled marker.
      textView.setTag(R.id.TAGKEY_SCALED, textScaling);
      
    }
    
    ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

      if (layoutParams != null) {
        // MATCH_PARENT and WRAP_CONTENT are negative sentinels and must not be multiplied. Fixed
        // sizes are multiplied and truncated to int, e.g. 100 px at 1.333 becomes 133.
        if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT
            && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
          layoutParams.width *= scalingFactor;
        }

        if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT
            && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
          layoutParams.height *= scalingFactor;
        }
        
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
          lp.leftMargin *= scalingFactor;
          lp.rightMargin *= scalingFactor;
          lp.topMargin *= scalingFactor;
          lp.bottomMargin *= scalingFactor;
        }
        
        // Reassigning the params makes the view request a new layout with the changed values.
        root.setLayoutParams(layoutParams);
      }

      // Padding is scaled for every view, with or without layout params.
      root.setPadding((int) (root.getPaddingLeft() * scalingFactor),
          (int) (root.getPaddingTop() * scalingFactor),
          (int) (root.getPaddingRight() * scalingFactor),
          (int) (root.getPaddingBottom() * scalingFactor));


    if (root instanceof ViewGroup) {
      ViewGroup viewGroup = ((ViewGroup) root);
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        scaleViewAndChildren(child, scalingFactor);
      }
    }
  }

  /**
   * The integer resource is a percentage: 90 gives 0.9.
   */
  public static float getTextScale() {
    return 0.01f * KickItOutApplication.getInstance().getResources()
        .getInteger(R.integer.text_scaling);
  }

  /**
   * dayOfWeek is 1-based; values outside 1 to the array length throw
   * ArrayIndexOutOfBoundsException.
   */
  public static String formatWeekday(int dayOfWeek) {
    String[] weekdays = KickItOutApplication.getInstance().getResources().getStringArray(R.array.weekdays);
    return weekdays[dayOfWeek - 1];
  }

  /**
   * 1 maps to Monday and 7 to Sunday, unlike java.util.Calendar, where 1 is Sunday; other values
   * throw.
   */
  public static int getWeekdayCalRes(int dayOfWeek) {
    int resids[] = { R.drawable.calendar_mon, R.drawable.calendar_tue,
        R.drawable.calendar_wed, R.drawable.calendar_thu,
        R.drawable.calendar_fri, R.drawable.calendar_sat,
        R.drawable.calendar_sun };
    return resids[dayOfWeek - 1];

  }

  /**
   * Integer bands: 100 is ok; 95 to 99 and anything above 100 high; 81 to 94 medium; 30 to 80
   * critical; 29 or less shows the injury image.
   */
  public static void fillHealthIndicator(ImageView iv, int value) {
    if (value == 100) {
      iv.setImageResource(R.drawable.health_ok);
    } else if (value > 94) {
      iv.setImageResource(R.drawable.health_high);
    } else if (value > 80) {
      iv.setImageResource(R.drawable.health_medium);
    } else if (value > 29) {
      iv.setImageResource(R.drawable.health_critical);
    } else {
      iv.setImageResource(R.drawable.injury);
    }

  }

  /**
   * Removes every occurrence of each listed character and writes the result back, even when
   * nothing changed.
   */
  public static void removeUnallowedChars(EditText edit) {
    edit.setText(edit.getText().toString()
      .replace(":", "")
      .replace("_", "")
      .replace("~", "")
      .replace("'", "")
      .replace("`", "")
      .replace("#", "")
      .replace("'", "")
      .replace("^", "")
      .replace("°", "")
      .replace("\\", "")
      .replace("/", "")
      .replace("?", "")
      .replace("!", "")
      .replace("\"", "")
      .replace("$", "")
      .replace("%", "")
      .replace("&", "")
      .replace("+", "")
      .replace("*", ""));
  }

}
