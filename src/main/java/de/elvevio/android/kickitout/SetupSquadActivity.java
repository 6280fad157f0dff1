/*
 * Lets the user arrange eleven players on a drawn football field for a chosen tactics scheme and
 * send that squad to a server. The working setup lives in the static CurrentSetupHolder as a map
 * from player id to field vector. updateUI makes sure that map and a scheme exist, then schedules
 * setupGrid, which places one inflated tile per position once the layout has a width. Taps open a
 * replace-player dialog that returns through onItemClick, and long-press plus drag swaps players
 * through moveToPosition. Every change ends in updateAfterChange, which recomputes strength,
 * health and ratings and decides whether Save is shown. Saving copies the holder into the cached
 * players, uploads them in the background and finishes on success.
 */
package de.elvevio.android.kickitout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.TacticsSchemeViewAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.simulation.SpecialistRating;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;
import de.elvevio.android.kickitout.view.FootballfieldDrawable;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SetupSquadActivity extends BaseKickitoutActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    /**
     * Selection dialog currently shown, kept so the Load and Save handlers in onClick can dismiss
     * it before acting.
     */
    private Dialog dialog;
    private ISelectionStorage selectionStorage;
    /**
     * Left and top of the dragged tile when the long press began; after a drop the tile is put
     * back here, because a swap exchanges players between tiles rather than moving tiles.
     */
    private int startX;
    private int startY;

    /**
     * Tile being dragged, set in onLongClick and cleared on ACTION_UP or ACTION_CANCEL; onTouch
     * moves only the tile that equals it.
     */
    private View draggingView;
    /**
     * Rounded sum of match qualities divided by eleven; 0 means no placed player added anything,
     * and onClickSave then stops.
     */
    private int currentStrength = 0;
    private int averageHealth;

    protected ImageButton buttonSave;
    private ImageButton buttonAssistantCoach;

    public int seconds;
    /**
     * Bound to the thread that constructs the activity; used for the delayed layout pass, async
     * face loading and warnings posted from the background save.
     */
    private Handler handler = new Handler();
    private SmallFBSpinner spinnerTacticScheme;
    /**
     * Index of the active scheme in availableTacticSchemes; falls back to 0 when the holder's
     * scheme is not in the list.
     */
    private int currentSchemeIndex = 0;

    /**
     * Maps each tile's overlay view to the inflated tile that holds it; rebuilt on every layout
     * pass, keys are looked up for touches and values are hit-tested on drops.
     */
    private Map<View, View> draggableViews = new HashMap<View, View>();
    /**
     * onCreate fills this with a fixed-size Arrays.asList view; update later swaps in a fresh
     * ArrayList.
     */
    private List<String> availableTacticSchemes = new ArrayList<String>();

    /**
     * Tile placement turns field coordinates into pixels from the layout's size, so nothing is
     * placed while the width is still 0, and this method does not reschedule itself.
     */
    public void checkWidthAndLayout() {
        if (((AbsoluteLayout) findViewById(R.id.LayoutSquad)).getWidth() > 0) {
            setupPlayersInLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupsquad);

        Drawable fieldBg = new FootballfieldDrawable();
        findViewById(R.id.LayoutSquad).setBackgroundDrawable(fieldBg);

        selectionStorage = getSelectionStorage();

        spinnerTacticScheme = (SmallFBSpinner) findViewById(R.id.spinnerTactics);
        // Spin events come back through onClick, which recognises the spinner by comparing the
        // clicked view with it.
        spinnerTacticScheme.setOnSpinListener(this);

        buttonSave = (ImageButton) findViewById(R.id.ButtonStartMatch);
        // Stays hidden until updateAfterChange finds eleven players placed and gameState allows
        // the squad.
        buttonSave.setVisibility(View.INVISIBLE);
        buttonSave.setOnClickListener(this::onClickSave);

        buttonAssistantCoach = (ImageButton) findViewById(R.id.ButtonAssistantCoach);
        // Same condition that showSelectionDlg checks again before opening the dialog.
        buttonAssistantCoach.setVisibility(CachedInventory.getInstance().hasAssistantCoach() || isKng() ? View.VISIBLE : View.GONE);
        buttonAssistantCoach.setOnClickListener(createAnimatedClickListener(this::showSelectionDlg));

        // One mode shows formation knowledge and the other the specialist rating; only the second
        // fills the scheme list right away from the provider.
        if (isKng()) {
            hideView(R.id.container_sr);
            showView(R.id.container_kn);

        } else {
            showView(R.id.container_sr);
            hideView(R.id.container_kn);
            availableTacticSchemes = Arrays.asList(TacticsSchemeProvider.getTacticsSchemes());
        }
    }

    public void onClickSave(View v) {
        // Disabled first so a second tap cannot start another save; updateUI enables it again, and
        // both early returns below leave it disabled until then.
        v.setEnabled(false);
        hideTutorialOverlay();
        GUITools.playButtonAnim(getBaseContext(), v);

        if (!gameState.maySaveSquad(currentStrength, averageHealth))
            return;

        // don't save empty setup
        if (currentStrength == 0)
            return;

        // The upload starts inside saveSetup, which runs under a progress dialog showing the
        // wait-for-server text.
        DialogTools.doWithProgressDialog(this, getResources().getString(R.string.waitforserver), this::saveSetup);
    }

    public void showSelectionDlg() {
        if ((CachedInventory.getInstance().hasAssistantCoach() || isKng()) && selectionStorage != null) {
            // The activity is passed as click listener, so the dialog's Load, Save and Remove
            // buttons end up in onClick, which reads the slot number from their TAGKEY_ID tag.
            dialog = DialogTools.showSelectionDlg(SetupSquadActivity.this, selectionStorage, SetupSquadActivity.this);
        }
    }

    @Override protected void update() {
        try {
            // The return values of these two calls are not used here; later code reads the players
            // through getCachedPlayers.
            MyPlayersHolder.getInstance().getPlayers();
            CachedInventory.getInstance().getInventory();
            availableTacticSchemes = new ArrayList<String>();
            availableTacticSchemes.addAll(Arrays.asList(availableTacticSchemes()));
        } catch (ConnectivityException e) {
            // On a connectivity failure the warning is posted through the handler and super.update
            // still runs.
            showConnectivityWarningUsingHandler();
        }
        super.update();
    }

    /**
     * save setup to player cache
     */
    private void saveSetupToPlayers() {
        // Every cached player is taken off the field first, so only players with an entry in the
        // holder keep a position; ids with no cached player are skipped.
        Log.d("KiO", "saving setup to players");
        for (Player p : MyPlayersHolder.getInstance().getCachedPlayers())
            p.removeFromField();

        for (Map.Entry<Integer, Vector2> playerData : CurrentSetupHolder.getCurrentSetup().entrySet()) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(playerData.getKey());
            if (p != null)
                p.setPositionOnField(playerData.getValue());
        }

    }

    private void setupPlayersInLayout() {
        // Rebuilds every tile from scratch, so any change to the holder or the scheme shows up
        // after one call.
        currentSchemeIndex = availableTacticSchemes.indexOf(CurrentSetupHolder.tacticsScheme);
        if (currentSchemeIndex == -1)
            currentSchemeIndex = 0;
        Log.i("KiO", "tactics scheme is: " + currentSchemeIndex + "=" + CurrentSetupHolder.tacticsScheme);

        AbsoluteLayout l = (AbsoluteLayout) findViewById(R.id.LayoutSquad);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        l.removeAllViews();
        draggableViews.clear();

        // Slot c takes its field vector from the scheme's position array and its player from the
        // holder; with no player the tile gets the dummy face and the empty background.
        for (int c = 0; c < 11; c++) {
            Vector2 pos = TacticsSchemeProvider.getPlayerPositions(CurrentSetupHolder.tacticsScheme)[c];
            int playerId = CurrentSetupHolder.getPlayerOnPosNo(c);
            Player playerToShow = MyPlayersHolder.getInstance().findCachedPlayer(playerId);

            View v = vi.inflate(R.layout.playerpositionlayout, null);
            fillImageViewWithFace(playerToShow, v);

            PlayerFaceOverlayView overlay = ((PlayerFaceOverlayView) v.findViewById(R.id.overlay));
            overlay.setPlayer(playerToShow);
            overlay.setPositionOnField(pos);
            // In this mode the specialist abbreviation is switched off and a separate icon marks
            // superstitious players instead.
            if (isKng()) {
                overlay.setDrawSpecialistAbbr(false);
                if (playerToShow != null && playerToShow.isSuperstitious()) {
                    v.findViewById(R.id.specialistIcon).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.specialistIcon).setVisibility(View.GONE);
                }

            } else {
                overlay.setDrawSpecialistAbbr(true);
            }

            // Match quality depends on both the player and the slot's field vector, so it is only
            // computed for occupied slots.
            if (playerToShow != null)
                overlay.setMatchQ((int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, playerToShow, pos)));
            else
                Log.d("KiO", "no player found for pos " + pos);
            setBackgroundForTile(playerToShow, v);

            overlay.setLongClickable(true);
            overlay.setHapticFeedbackEnabled(true);
            overlay.setOnClickListener(this);
            overlay.setOnLongClickListener(this);
            overlay.setOnTouchListener(this);
            overlay.setShowName(true);

            int width = l.getWidth();
            int height = l.getHeight();
            // map field coordinates to layout pixels
            int x = (int) Math.round(width * (((pos.x + 1) - 0.2) / 2)) + 5;
            int y = (int) Math.round(height * (((1 - pos.y) - 0.4) / 2)) + 10;
            // Each tile is a 60-by-60 box scaled by scale(), placed at the computed top-left
            // corner.
            l.addView(v, new AbsoluteLayout.LayoutParams(scale(60), scale(60), x, y));
            GUITools.scaleViewAndChildren(v);
            // Registers overlay and tile so touches on the overlay can find the tile to move and
            // drops can test against it.
            draggableViews.put(overlay, v);
        }

        spinnerTacticScheme.setSelection(currentSchemeIndex);

        TextView tv = (TextView) findViewById(R.id.TextViewSetupSquadPower);
        GUITools.setTypeface(tv, getAssets());
        GUITools.playMoveInRightAnim(this, tv);

        tv = (TextView) findViewById(R.id.TextViewSetupSquadSR);
        GUITools.setTypeface(tv, getAssets());

        tv = (TextView) findViewById(R.id.TextViewSetupSquadKN);
        GUITools.setTypeface(tv, getAssets());

        // Runs the strength, rating and Save-button pass right after the tiles exist.
        updateAfterChange();
    }

    /**
     * Empty slots get the no-player background and a hidden face; occupied slots get the setup
     * background and a visible face.
     */
    private void setBackgroundForTile(Player playerToShow, View v) {
        if (playerToShow != null) {
            v.findViewById(R.id.player_tile_bg).setBackgroundResource(R.drawable.bg_player_setup);
            v.findViewById(R.id.face).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.player_tile_bg).setBackgroundResource(R.drawable.no_player_setup);
            v.findViewById(R.id.face).setVisibility(View.GONE);
        }
    }

    private PlayerFaceOverlayView findOverlayForPlayer(Player player) {
        // Matches by object identity, so the Player must be the same instance the overlay was
        // given; returns null when no tile shows that player.
        for (View view : draggableViews.keySet()) {
            PlayerFaceOverlayView pfov = (PlayerFaceOverlayView) view;
            if (player == pfov.getPlayer()) {
                return pfov;
            }
        }
        return null;
    }

    public void fillImageViewWithFace(Player p, View v) {
        // Without team data there are no shirt colours, so the image view is left as it is.
        if (team == null)
            return;
        ImageView faceImageView = (ImageView) v.findViewById(R.id.face);
        String c1 = team.get("color1");
        String c2 = team.get("color2");
        if (p != null) {
            faceImageView.setTag(R.id.TAGKEY_PLAYER, p.getId());

            // Goalkeepers are drawn with the two team colours in swapped order.
            if ("GOAL".equals(p.getPlayerPosition())) {
                FaceBitmapProducer.fillFaceAsyncMini(this, faceImageView, handler, p.getId(), p.getFace(), c2, c1);
            } else {
                FaceBitmapProducer.fillFaceAsyncMini(this, faceImageView, handler, p.getId(), p.getFace(), c1, c2);
            }

        } else {
            faceImageView.setImageResource(R.drawable.face_dummy);
        }
    }

    protected void updateAfterChange() {
        // Every position of the active scheme is checked once, so players placed outside the
        // scheme's positions are not counted.
        Map<Player, Vector2> setupPlayers = new HashMap<Player, Vector2>();

        Vector2[] posList = TacticsSchemeProvider.getPlayerPositions(availableTacticSchemes.get(currentSchemeIndex));
        int health = 0;
        int strength = 0;
        int x = 0;
        for (Vector2 pos : posList) {
            Player p = findCurrentlySetupPlayer(pos);
            if (p != null) {
                int qRounded = (int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, p, pos));
                x++;
                strength += qRounded;
                health += p.getHealth();
                setupPlayers.put(p, pos);
            }
        }
        // Always divides by eleven, not by the number found; example: ten players with qualities
        // summing to 650 give round(59.09) = 59.
        currentStrength = (int) Math.round(strength / 11d);

        // Same rule for health; example: a sum of 1000 gives round(90.91) = 91.
        averageHealth = Math.round(health * 1f / 11f);

        TextView tv = (TextView) findViewById(R.id.TextViewSetupSquadPower);
        String currentStrengthText = tv.getText().toString();
        // Text is set and the scale-in animation started only when the value changed, so repeated
        // passes with the same strength stay quiet.
        if (!currentStrengthText.equals(Integer.toString(currentStrength))) {
            tv.setText(Integer.toString(currentStrength));
            tv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scalein));
        }

        if (isKng()) {
            TextView tv2 = (TextView) findViewById(R.id.TextViewSetupSquadKN);
            // Knowledge is looked up per scheme name in team data and shown as a percentage.
            int knowledgeRating = team.getFormationKnowledge(availableTacticSchemes.get(currentSchemeIndex));
            tv2.setText(Integer.toString(knowledgeRating) + "%");
        } else {
            TextView tv2 = (TextView) findViewById(R.id.TextViewSetupSquadSR);
            View container = findViewById(R.id.container_sr);
            int newSpecialistRating = calculateNewSpecialistRating(setupPlayers, availableTacticSchemes.get(currentSchemeIndex));
            // A rating of 0 or less hides the container; it slides in only on the change from GONE
            // to visible.
            if (newSpecialistRating > 0) {
                tv2.setText(Integer.toString(newSpecialistRating));
                if (container.getVisibility() == View.GONE) {
                    container.startAnimation(AnimationUtils.loadAnimation(this, R.anim.moveinleft));
                }
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }

        // Second pass, because specialist effectiveness needs the complete player-to-position map
        // built above; it is skipped entirely in the knowledge mode.
        for (Vector2 pos : TacticsSchemeProvider.getPlayerPositions(availableTacticSchemes.get(currentSchemeIndex))) {
            Player p = findCurrentlySetupPlayer(pos);
            if (p == null || isKng())
                continue;

            boolean specialistEffective = SpecialistRating.isSpecialistEffective(setupPlayers, availableTacticSchemes.get(currentSchemeIndex), p, pos);
            PlayerFaceOverlayView o = findOverlayForPlayer(p);
            if (o != null) {
                // The gold frame is set on the overlay's parent view.
                View layout = (View) o.getParent();
                layout.setBackgroundResource(specialistEffective ? R.drawable.round_box_background_framed_gold : R.drawable.round_box_background);
            }
        }

        // x counts occupied positions, so Save appears only when all eleven are filled and
        // gameState accepts the strength and health.
        buttonSave.setVisibility(!gameState.maySaveSquad(currentStrength, averageHealth) || x != 11 ? View.INVISIBLE : View.VISIBLE);

    }

    protected void setupGrid() {
        // The 50 ms delay gives the layout time to be measured before checkWidthAndLayout reads
        // its width; every call posts another pass.
        handler.postDelayed(SetupSquadActivity.this::checkWidthAndLayout, 50);
    }

    @Override
    protected void updateUI() {
        spinnerTacticScheme.setAdapter(new TacticsSchemeViewAdapter(this, android.R.layout.simple_spinner_item, availableTacticSchemes.toArray(new String[] {})));
        // Derives a scheme and then a setup from the cached players only when the holder has none,
        // so an existing setup is never overwritten here.
        if (!CurrentSetupHolder.hasScheme()) {
            CurrentSetupHolder.findTacticsScheme(MyPlayersHolder.getInstance().getCachedPlayers());
        }
        if (!CurrentSetupHolder.hasSetup()) {
            CurrentSetupHolder.loadSetupFromPlayers(MyPlayersHolder.getInstance().getCachedPlayers());
        }

        // A positive value is the id of a player waiting to be placed at gameState.targetPosition;
        // the occupant there is evicted first, and the reset to 0 makes sure the change is applied
        // only once.
        int playerPosChange = gameState.playerPosChange;
        if (playerPosChange > 0) {
            Log.d("KiO", "processing playerposchange for player " + playerPosChange + " to " + gameState.targetPosition);
            // remove player at position
            Player p = findCurrentlySetupPlayer(gameState.targetPosition);
            if (p != null) {
                Log.d("KiO", "removing player from setup: " + p.getId());
                CurrentSetupHolder.removePlayerFrom(p.getId());
            }
            CurrentSetupHolder.setupPlayerOnPos(playerPosChange, new Vector2(gameState.targetPosition.x, gameState.targetPosition.y));
            gameState.playerPosChange = 0;
        }

        setupGrid();

        spinnerTacticScheme.setVisibility(View.VISIBLE);
        // Same lookup and fallback to index 0 as in setupPlayersInLayout.
        currentSchemeIndex = availableTacticSchemes.indexOf(CurrentSetupHolder.tacticsScheme);
        if (currentSchemeIndex == -1)
            currentSchemeIndex = 0;
        spinnerTacticScheme.setSelection(currentSchemeIndex);
        vanishView(R.id.beforeMatchBox);
        // Re-enables the button that onClickSave disabled.
        buttonSave.setEnabled(true);
        super.updateUI();
    }

    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // id carries the chosen player's id from the replace dialog; 0 or less, or no target
        // position, only triggers a new layout pass.
        if (id > 0 && gameState.targetPosition != null) {
            int pId = (int) id;
            // did the current player already play on another position?
            // then we have to free the original position
            CurrentSetupHolder.removePlayerFrom(pId);

            Log.d("KiO", "processing playerposchange for player " + id + " to " + gameState.targetPosition);
            // remove player at target position
            Player p = findCurrentlySetupPlayer(gameState.targetPosition);
            if (p != null) {
                Log.d("KiO", "removing player from setup: " + p.getId());
                CurrentSetupHolder.removePlayerFrom(p.getId());
            }

            // A fresh Vector2 is stored because targetPosition can be the very object already held
            // in the setup map (see onClick).
            CurrentSetupHolder.setupPlayerOnPos(pId, new Vector2(gameState.targetPosition.x, gameState.targetPosition.y));
            gameState.playerPosChange = 0;

        }

        // Runs in every case, so the tiles always reflect the holder after the dialog.
        setupGrid();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(spinnerTacticScheme)) {
            int newTacticIndex = spinnerTacticScheme.getSelection();
            // Called before currentSchemeIndex changes, since the old index must still name the
            // scheme being left when the setup map is converted.
            TacticsSchemeProvider.switchScheme(availableTacticSchemes.get(currentSchemeIndex), availableTacticSchemes.get(newTacticIndex), CurrentSetupHolder.getCurrentSetup());
            // the tactics scheme changed!
            currentSchemeIndex = newTacticIndex;
            CurrentSetupHolder.tacticsScheme = availableTacticSchemes.get(newTacticIndex);
            setupPlayersInLayout();
        } else if (v.getId() == R.id.ButtonLoadSelection) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // After loading, a full rebuild shows the stored scheme and players.
            loadSelection((Integer) v.getTag(R.id.TAGKEY_ID));
            setupPlayersInLayout();
        } else if (v.getId() == R.id.ButtonSaveSelection) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            saveSelection((Integer) v.getTag(R.id.TAGKEY_ID));

        } else if (v.getId() == R.id.ButtonRemoveSelection) {
            // Read before the confirmation dialog; on yes the slot is deleted and both its Load
            // button and this Remove button are hidden.
            final int slottoRemove = ((Integer) v.getTag(R.id.TAGKEY_ID));
            final View loadView = ((View) v.getParent()).findViewById(R.id.ButtonLoadSelection);
            DialogTools.showYesNoDialog(this, getString(R.string.reallyDeleteSetup), new View.OnClickListener() {
                @Override
                public void onClick(View v_view) {
                    removeSelection(slottoRemove);
                    loadView.setVisibility(View.INVISIBLE);
                    v.setVisibility(View.INVISIBLE);
                }

            }, null);
        } else {
            hideTutorialOverlay();
            // Plays the parent-view animation, then runs the action; the listener is built and
            // invoked at once with the clicked view.
            createAnimatedParentViewClickListener(() -> {
                if (v instanceof PlayerFaceOverlayView) {
                    PlayerFaceOverlayView pv = (PlayerFaceOverlayView) v;
                    if (pv.getPlayer() != null) {
                        // For an occupied tile the target is the player's field vector from the
                        // holder; an empty tile uses its own field position and passes 0 as the
                        // player id.
                        gameState.targetPosition = CurrentSetupHolder.getCurrentSetup().get(pv.getPlayer().getId());
                        DialogTools.showReplacePlayerDialog(SetupSquadActivity.this, pv.getPlayer().getId(), gameState.targetPosition, SetupSquadActivity.this);
                    } else {
                        // no player on this position
                        gameState.targetPosition = pv.getPositionOnField();
                        DialogTools.showReplacePlayerDialog(SetupSquadActivity.this, 0, gameState.targetPosition, SetupSquadActivity.this);
                    }

                }
            })
                    .onClick(v);
        }
    }

    private void removeSelection(int slottoRemove) {
        // All three selection operations do nothing when no storage is available.
        if (selectionStorage == null)
            return;
        selectionStorage.removeSelectionInfo(slottoRemove);
    }

    private void saveSelection(int selectionId) {
        if (selectionStorage == null)
            return;
        Collection<SelectionInfo> selectionInfos = new HashSet<SelectionInfo>();
        Log.d("KiO", "saving selection " + selectionId);
        // Stores one entry per holder entry whose id has a cached player, together with the
        // current scheme name.
        for (Map.Entry<Integer, Vector2> e : CurrentSetupHolder.getCurrentSetup().entrySet()) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(e.getKey());
            if (p != null)
                selectionInfos.add(new SelectionInfo(p.getId(), e.getValue().x, e.getValue().y));
        }
        selectionStorage.saveSelectionInfo(selectionId, selectionInfos, CurrentSetupHolder.tacticsScheme);
    }

    private void loadSelection(int selectionId) {
        if (selectionStorage == null)
            return;
        Collection<SelectionInfo> select = selectionStorage.loadSelectionInfo(selectionId);
        // An empty slot leaves the current setup untouched.
        if (select.isEmpty())
            return;
        for (Player p : MyPlayersHolder.getInstance().getCachedPlayers())
            p.removeFromField();

        // Field positions and the holder are cleared before the stored scheme and players are
        // applied, so nothing from the old setup remains.
        CurrentSetupHolder.clearCurrentSetup();
        Log.d("KiO", "loading selection " + selectionId);
        CurrentSetupHolder.tacticsScheme = selectionStorage.loadSelectionScheme(selectionId);
        for (SelectionInfo s : select) {
            Player p = MyPlayersHolder.getInstance().findCachedPlayer(s.getPlayerId());
            if (p != null) {
                // Players with a nonzero transfer fee or health below 29 are not placed; their
                // slot keeps its coordinates with id 0, so a stored player with health 28 leaves
                // an empty position. Ids with no cached player get no entry at all.
                if (p.getCurrentTransferFee() == 0 && p.getHealth() >= 29) {
                    p.setPositionOnField(new Vector2(s.getX(), s.getY()));
                    CurrentSetupHolder.setupPlayerOnPos(p.getId(), p.getPositionOnField());
                    Log.d("KiO", "set player " + p + " to " + s.getX() + "/" + s.getY());
                } else {
                    CurrentSetupHolder.setupPlayerOnPos(0, new Vector2(s.getX(), s.getY()));
                    // do not place this player, because he's not available
                }
            }
        }

    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof PlayerFaceOverlayView) {
            PlayerFaceOverlayView pv = (PlayerFaceOverlayView) v;
            // Empty tiles cannot be dragged; the method returns true in every case, marking the
            // long press as handled.
            if (pv.getPlayer() == null)
                return true;
            View draggableView = draggableViews.get(v);
            if (draggableView != null) {
                draggingView = draggableView;
                // The tile's position before the drag, used later to put it back in place.
                startX = draggableView.getLeft();
                startY = draggableView.getTop();
            }
        }
        return true;
    }

    /**
     * handles dragging the player
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View frameToMove = draggableViews.get(v);
        // Only touches whose tile is the one being dragged are handled; all others return false.
        if (frameToMove == draggingView) {// it is possible that both the
            // overlay and the frame send a
            // touch event
            int action = event.getAction();
            float eventX = event.getX();
            float eventY = event.getY();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) frameToMove.getLayoutParams();
                    int oldX = param.x;
                    int oldY = param.y;
                    // Event coordinates are relative to the touched view, so subtracting half its
                    // size keeps the tile's centre under the finger; example: width 60 and touch x
                    // 45 shift the tile 15 pixels right.
                    param.x += (int) eventX - (v.getWidth() / 2);
                    param.y += (int) eventY - (v.getHeight() / 2);

                    frameToMove.setLayoutParams(param);

                    break;
                case MotionEvent.ACTION_CANCEL:
                // A cancel is treated like a release: the drop is applied through moveToPosition,
                // then the tile returns to startX/startY.
                case MotionEvent.ACTION_UP:
                    draggingView = null;

                    param = (AbsoluteLayout.LayoutParams) frameToMove.getLayoutParams();

                    moveToPosition(frameToMove, param);
                    param.x = startX;
                    param.y = startY;
                    frameToMove.setLayoutParams(param);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * move a view to a new position
     *
     * @param frameToMove
     * @param param
     * @return false if not moved because there is no player at this position
     *         {@code assert param == frameToMove.getLayoutParams()}
     */
    private boolean moveToPosition(View frameToMove, AbsoluteLayout.LayoutParams param) {
        // The drop point is the dragged tile's centre, tested strictly inside each other tile;
        // example: param.x 100 and width 60 give cx 130, which hits a tile at x 110 with width 60
        // (110 < 130 < 170).
        int cx = param.x + (frameToMove.getWidth() / 2);
        int cy = param.y + (frameToMove.getHeight() / 2);
        for (View v : draggableViews.values()) {
            if (v == frameToMove)
                continue;

            AbsoluteLayout.LayoutParams p2 = (AbsoluteLayout.LayoutParams) v.getLayoutParams();

            if (cx > p2.x && cx < p2.x + v.getWidth()
                    && cy > p2.y && cy < p2.y + v.getHeight()) {
                // found target
                PlayerFaceOverlayView o1 = (PlayerFaceOverlayView) v.findViewById(R.id.overlay);
                // The target's occupant leaves the holder first, so the two players can then be
                // placed crosswise.
                if (o1 != null && o1.getPlayer() != null)
                    CurrentSetupHolder.removePlayerFrom(o1.getPlayer().getId());

                PlayerFaceOverlayView o2 = (PlayerFaceOverlayView) frameToMove.findViewById(R.id.overlay);

                // Only a tile that holds a player can be swapped. The dragged player goes to the
                // target's field position, and the target's former player, or 0 when it was empty,
                // goes to the dragged tile's field position.
                if (o2 != null && o2.getPlayer() != null) {
                    CurrentSetupHolder.setupPlayerOnPos(o2.getPlayer().getId(), o1.getPositionOnField());

                    Player p2player = o1.getPlayer();

                    if (p2player != null) {
                        CurrentSetupHolder.setupPlayerOnPos(p2player.getId(), new Vector2(o2.getPositionOnField().x, o2.getPositionOnField().y));
                    } else {
                        CurrentSetupHolder.setupPlayerOnPos(0, new Vector2(o2.getPositionOnField().x, o2.getPositionOnField().y));
                    }

                    // Overlays swap players and redraw faces; tile backgrounds follow only in the
                    // knowledge mode.
                    o1.setPlayer(o2.getPlayer());
                    fillImageViewWithFace(o2.getPlayer(), v);
                    if (isKng())
                        setBackgroundForTile(o2.getPlayer(), v);

                    o2.setPlayer(p2player);
                    fillImageViewWithFace(p2player, frameToMove);
                    if (isKng())
                        setBackgroundForTile(p2player, frameToMove);

                    o2.setBackgroundColor(getResources().getColor(R.color.transparent));
                    o1.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // Quality is recomputed from the new field positions in the holder; o1 always
                    // holds a player at this point, o2 only when the target was occupied.
                    if (p2player != null)
                        o2.setMatchQ((int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, p2player, CurrentSetupHolder.getCurrentSetup().get(p2player.getId()))));
                    o1.setMatchQ((int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(this, o1.getPlayer(), CurrentSetupHolder.getCurrentSetup().get(o1.getPlayer().getId()))));

                    // Returns false when no tile contains the drop point, and the holder is then
                    // unchanged.
                    updateAfterChange();
                    return true;
                }
            }
        }
        return false;
    }

    public void saveSetup() {
        Collection<Player> setupPlayers = new HashSet<Player>();
        // Pins the holder's scheme to the spinner's current choice before the positions are
        // written into the players.
        CurrentSetupHolder.tacticsScheme = availableTacticSchemes.get(currentSchemeIndex);
        Vector2[] posList = TacticsSchemeProvider.getPlayerPositions(CurrentSetupHolder.tacticsScheme);
        for (Vector2 pos : posList) {
            Player p = findCurrentlySetupPlayer(pos);
            if (p != null)
                setupPlayers.add(p);
        }
        saveSetupToPlayers();
        // The network call runs in the background; the progress dialog covers only the work up to
        // here.
        executeInBackground(this::saveSetupOnServer);
    }

    public void saveSetupOnServer() {
        boolean success = false;
        try {

            // Uploads all cached players together with the scheme; the cache is replaced only when
            // the server returns a non-empty list.
            List<Player> savedPlayers = TeamCsvWebservice.getInstance().saveSquad(LoginTokenProvider.get(), MyPlayersHolder.getInstance().getCachedPlayers(),
                    CurrentSetupHolder.tacticsScheme);
            if (savedPlayers != null && savedPlayers.size() > 0) {
                MyPlayersHolder.getInstance().setPlayers(savedPlayers);
            }

            // check if there are exactly 11 players set up now.
            int countSetup = MyPlayersHolder.getInstance().countSetupPlayers();
            // Success needs a reply and exactly eleven players counted as set up; otherwise a
            // warning is posted to the main thread and the screen stays open.
            if (countSetup != 11 || savedPlayers == null) {
                Log.d("KiO", "bad setup: " + countSetup);
                handler.post(() -> DialogTools.showWarning(SetupSquadActivity.this, getResources().getString(R.string.warn_squad_invalid)));

            } else {
                success = true;
            }
        } catch (ConnectivityException e) {
            // A connectivity error is logged and shown as a warning, and the activity stays open.
            Log.e("exception", e.getLocalizedMessage());

            handler.post(() -> DialogTools.showWarning(SetupSquadActivity.this, getResources().getString(R.string.warn_connectivity)));
        }
        // The activity finishes only after a save the server confirmed.
        if (success)
            SetupSquadActivity.this.finish();

    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Closes the selection storage opened in onCreate.
        if (selectionStorage != null)
            selectionStorage.close();
    }

    @Override protected void onNotificationMessage(Message msg) {
        // GOTO_BEFORE_MATCH is swallowed on this screen; every other message goes to the base
        // class.
        if (msg.what == EventType.GOTO_BEFORE_MATCH) {
            // ignore
        } else {
            super.onNotificationMessage(msg);
        }
    }

}
