/*
 * Runs the training screen: it lists players that can be trained, lets the user pick one and plays
 * a `TrainingMinigame` on the training field, then reports the result through
 * `PlayerActionExecutor`. `update()` refreshes the cached inventory and player data into fields,
 * and `updateUI()` turns those fields into visible views and click listeners. `trainedPlayer`
 * chooses between the list screen and the training screen. `minigame` is non-null from
 * `startTraining` until the server answers. The minigame reports hits, misses and its outcome
 * through `minigameHandler`, which drives the ball counter and `trainingFinished`.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.PlayerActionExecutor;
import de.elvevio.android.kickitout.game.TrainingMinigame;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One click handler serves four controls: the cancel button, the training button in each list row,
 * the start-training button and the socks button.
 */
public class TrainingActivity extends BaseKickitoutActivity implements View.OnClickListener {


    /**
     * Selected player; when non-null, `updateUI` shows the training screen instead of the player
     * list. It is cleared by cancel and by either server reply in `trainingFinished`.
     */
    private Player trainedPlayer;
    private List<Player> possiblePlayers = Collections.emptyList();
    /**
     * Starts as an empty list so the `isEmpty` check in `updateUI` works before the first
     * `update`.
     */
    private List<Player> playersForTraining = Collections.emptyList();

    /**
     * Number of Wondersocks items in the inventory; the socks button is enabled only when this is
     * above zero.
     */
    private int socks;
    /**
     * Toggled by the socks button; it adds `SOCKS_BONUS` balls before the game starts and is
     * passed on with the training result.
     */
    private boolean useSocks;
    private boolean trainingPossible;

    private PlayerListAdapter adapter;
    private FrameLayout trainingFieldContainer;
    private TrainingMinigame minigame;
    private ViewGroup trainingResult;
    private TextView trainingCounter;
    /**
     * Player id taken from the intent extra "player"; 0 means none. It is reset on cancel and when
     * a training ends, so later updates do not select the player again.
     */
    private int prefillPlayerId;

    private List<InventoryEntity> inventory;
    private InventoryEntity trainingField;
    private InventoryEntity trainingCenter;

    /**
     * Opens the detail dialog for the building whose id `updateUI` stored on the image tag;
     * nothing happens if no tag was set.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag(R.id.TAGKEY_ITEM);
            if (id != null) {
                InventoryEntity ie = CachedInventory.getInstance().getInventoryEntityById(id);

                DialogTools.showInventoryDetailDialog(TrainingActivity.this, ie, null);
            }
        }
    };


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.training);

        adapter = new PlayerListAdapter(this, R.layout.playerslistrow_training, new ArrayList<Player>());
        ((ListView) findViewById(R.id.container_players)).setAdapter(adapter);
        trainingFieldContainer = (FrameLayout) findViewById(R.id.training_field);
        trainingResult = (ViewGroup) findViewById(R.id.balls);
        trainingCounter = (TextView) findViewById(R.id.TextViewCounter);

        findViewById(R.id.ButtonCancel).setOnClickListener(new AnimatedButtonListener(this, this));
        showView(R.id.container_players);
        vanishView(R.id.container_training);
        vanishView(R.id.ButtonCancel);
        vanishView(R.id.socks);

        vanishView(R.id.energydrink);
        vanishView(R.id.energydrink_xxl);

        // The prefill is read only when the extras exist and actually contain the "player" key.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("player")) {
            prefillPlayerId = getIntent().getExtras().getInt("player");
        }
    }

    protected void update() {
        // The inventory is refreshed from the server first, so the building, socks and inventory
        // fields below read fresh data.
        CachedInventory.getInstance().updateInventoryFromServer();
        this.inventory = CachedInventory.getInstance().getInventory();
        this.trainingField = CachedInventory.getInstance().findInventoryEntityByType("Training Field");
        this.trainingCenter = CachedInventory.getInstance().findInventoryEntityByType("Training Center");
        this.socks = CachedInventory.getInstance().countInventoryEntityByType("Wondersocks");
        // Socks are opt-in and reset to off on every refresh while no player is selected.
        if (trainedPlayer == null) {
            this.useSocks = false;
        }

        playersForTraining = MyPlayersHolder.getInstance().findPlayersForTraining();

        adapter.setPlayers(playersForTraining);
        adapter.setPos("ALL", null);
        trainingPossible = gameState.trainingPossible(getTeam());
        // Passing null leaves the row training buttons without a listener when the game state does
        // not allow training.
        adapter.setTrainingListener(trainingPossible ? this : null);
        // Runs on every update; if the cached player is not found, the current selection is left
        // unchanged.
        if (prefillPlayerId != 0) {
            Player player = MyPlayersHolder.getInstance().findCachedPlayer(prefillPlayerId);
            if (player != null) {
                trainedPlayer = player;
            }
        }
        super.update();
    }


    @Override
    protected void updateUI() {
        ImageView image = (ImageView) findViewById(R.id.image);

        // training field + center
        String buildingName = "";
        String buildingDescr = "";
        if (this.trainingField != null) {
            image.setImageDrawable(getBitmapDrawable("training_field_" + trainingField.getSubtype()));
            image.setTag(R.id.TAGKEY_ITEM, trainingField.getId());
            image.setOnClickListener(listener);
            buildingName = getString("training_field_" + trainingField.getSubtype());
            buildingDescr = getString("training_field_" + trainingField.getSubtype() + "_descr");
        }
        // Checked after the training field, so when both buildings exist the center's image, tag
        // and texts replace the field's.
        if (this.trainingCenter != null) {
            image.setImageDrawable(getBitmapDrawable("training_center_" + trainingCenter.getSubtype()));
            image.setTag(R.id.TAGKEY_ITEM, trainingCenter.getId());
            image.setOnClickListener(listener);
            buildingName = getString("training_center_" + trainingCenter.getSubtype());
            buildingDescr = getString("training_center_" + trainingCenter.getSubtype() + "_descr");
        }


        // info 1
        fillTextView(R.id.TextViewTrainingBuilding, getString(buildingName));
        fillTextView(R.id.TextViewTrainingBuildingDescr, getString(buildingDescr));

        if (playersForTraining.isEmpty()) {
            showView(R.id.TextViewTrainingInfoNoPlayer);
        } else {
            vanishView(R.id.TextViewTrainingInfoNoPlayer);
        }
        // training player
        showPlayerToTrain(trainedPlayer);

        // info 2
        TextView next = (TextView) findViewById(R.id.TextViewTrainingInfo2);
        String template = getResources().getString(R.string.trainingInterval);
        String nextText = "";
        // The hint is shown only while training is blocked. For example, an interval of 3 with 2
        // matches to go replaces "$m" with "3" and "$n" with "2"; when the value is 0 the text is
        // empty.
        if (gameState.getNextTrainingPossibleInMatches(getTeam()) != 0) {
            nextText = template.replace("$m", Integer.toString(gameState.getTrainingIntervalMatches())).replace("$n", Integer.toString(gameState.getNextTrainingPossibleInMatches(getTeam())));
        }
        next.setText(nextText);

        // socks
        findViewById(R.id.socks).setOnClickListener(null);

        // The training screen shows the cancel, field, result and socks views and hides the list;
        // the else branch reverses this.
        if (trainedPlayer != null) {
            showView(R.id.ButtonCancel);
            showView(R.id.training_field);
            showView(R.id.LinearLayoutRes);
            vanishView(R.id.container_players);
            showView(R.id.container_training);

            vanishView(R.id.TextViewTrainingInfo1);
            showView(R.id.ButtonTraining);

            findViewById(R.id.ButtonTraining).setOnClickListener(new AnimatedButtonListener(this, this));

            showView(R.id.socks);
            if (socks > 0) {
                findViewById(R.id.socks).setEnabled(true);
                findViewById(R.id.socks).setOnClickListener(new AnimatedButtonListener(this, this));
            } else {
                findViewById(R.id.socks).setEnabled(false);
            }
        } else {
            vanishView(R.id.ButtonCancel);
            vanishView(R.id.training_field);
            vanishView(R.id.LinearLayoutRes);
            showView(R.id.container_players);
            vanishView(R.id.container_training);

            showView(R.id.TextViewTrainingInfo1);
            hideView(R.id.ButtonTraining);
            vanishView(R.id.socks);
        }

        // energy drinks
        findViewById(R.id.energydrink).setOnClickListener(null);
        findViewById(R.id.energydrink_xxl).setOnClickListener(null);

        // The plain drink (empty subtype) is offered only when no game is running and some player
        // is tired. After the yes/no confirmation, the item is activated through
        // `executeInBackground` and events are polled at once.
        if (!isMinigameRunning() && CachedInventory.getInstance().findInventoryEntityByType("Energydrink", "") != null && MyPlayersHolder.getInstance().hasAnyTiredPlayer()) {
            showView(R.id.energydrink);
            findViewById(R.id.energydrink).setOnClickListener(new AnimatedButtonListener(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogTools.showYesNoDialog(TrainingActivity.this, getString(R.string.reallyUseEnergydrink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeInBackground(new Runnable() {

                                @Override
                                public void run() {
                                    activateInventoryEntity(CachedInventory.getInstance().findInventoryEntityByType("Energydrink", ""), 0, true, "");
                                    pollAndHandleEventsNow();
                                }
                            });
                        }
                    }, null);
                }
            }));
        } else {
            vanishView(R.id.energydrink);
        }

        // Same flow as the plain drink, for the "xxl" subtype.
        if (!isMinigameRunning() && CachedInventory.getInstance().findInventoryEntityByType("Energydrink", "xxl") != null && MyPlayersHolder.getInstance().hasAnyTiredPlayer()) {
            showView(R.id.energydrink_xxl);
            findViewById(R.id.energydrink_xxl).setOnClickListener(new AnimatedButtonListener(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogTools.showYesNoDialog(TrainingActivity.this, getString(R.string.reallyUseEnergydrink), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeInBackground(new Runnable() {

                                @Override
                                public void run() {
                                    activateInventoryEntity(CachedInventory.getInstance().findInventoryEntityByType("Energydrink", "xxl"), 0, true, "");
                                    pollAndHandleEventsNow();
                                }
                            });
                        }
                    }, null);
                }
            }));
        } else {
            vanishView(R.id.energydrink_xxl);
        }


        // Redraws the list rows after the players and the training listener may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the selected-player row from scratch each time; with null the container is just
     * emptied. The player is stored on the training button's tag, where `onClick` reads it back.
     */
    private void showPlayerToTrain(Player p) {
        hideTutorialOverlay();

        ViewGroup playerContainer = (ViewGroup) findViewById(R.id.training_player);
        playerContainer.removeAllViews();
        if (p != null) {
            View playerView = getLayoutInflater().inflate(R.layout.playerslistrow_setup, null);
            GUITools.setTypefaceByTag(playerView);
            adapter.fillPlayerIntoListrow(playerView, p, null);
            playerContainer.addView(playerView);
            playerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            View trainingButton = findViewById(R.id.ButtonTraining);
            trainingButton.setEnabled(true);
            trainingButton.setTag(R.id.TAGKEY_PLAYER, p);
            trainingButton.setOnClickListener(new AnimatedButtonListener(this, this));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running game when the activity leaves the foreground. `minigame` is not cleared
        // here, so `isMinigameRunning` then depends on `isRunning()`.
        if (minigame != null) {
            minigame.stop();
        }
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than else-ifs; they stay exclusive because each
        // compares a different view id.
        if (v.getId() == R.id.ButtonCancel) {
            trainedPlayer = null;

            prefillPlayerId = 0;

            updateAsync();
        }
        // This id belongs to the row buttons that the adapter wires to this activity; the player
        // comes from the row's tag.
        if (v.getId() == R.id.training) {
            hideTutorialOverlay();
            Player p = (Player) v.getTag(R.id.TAGKEY_PLAYER);
            trainedPlayer = p;
            updateAsync();
        }
        if (v.getId() == R.id.ButtonTraining) {
            hideTutorialOverlay();

            // Disables the start button and hides cancel and socks, so the selection and the socks
            // choice cannot change during the game.
            disableButton(v);
            vanishView(R.id.ButtonCancel);
            trainedPlayer = (Player) v.getTag(R.id.TAGKEY_PLAYER);
            findViewById(R.id.socks).setOnClickListener(null);
            findViewById(R.id.socks).setEnabled(false);
            startTraining(trainedPlayer);
        }
        if (v.getId() == R.id.socks) {
            toggleUseSocks();
        }
    }

    /**
     * Turning socks on shows `SOCKS_BONUS` balls as a head start; turning them off clears the
     * balls to zero. The flag flips after the views change.
     */
    private void toggleUseSocks() {
        trainingResult.removeAllViews();
        if (!useSocks) {
            for (int i = 0; i < TrainingMinigame.SOCKS_BONUS; i++) {
                addResultBall();
            }
        }
        useSocks = !useSocks;
    }

    private void startTraining(Player p) {
        hideTutorialOverlay();

        // Ball delay and acceleration are derived from the player's `getQ()` value.
        int initialTime = TrainingMinigame.calcInitialBallDelay(p.getQ());
        int accel = TrainingMinigame.calcAccel(p.getQ());

        boolean beverbot = CachedInventory.getInstance().hasInventoryItemWithNameContaining("Bierverbot");
        // `beerFreq` is 0 when any item name contains "Bierverbot". Otherwise it is `nextInt(age -
        // 10) + 5`; for age 25 that gives 5..19. Age must exceed 10, or `nextInt` throws.
        int beerFreq = beverbot ? 0 : (rnd.nextInt(p.getAge() - 10) + 5);
        // Clears old balls before re-adding the socks balls, so the starting count equals
        // `socksBalls`.
        trainingResult.removeAllViews();
        updateCounter();
        int socksBalls = 0;
        if (useSocks) {
            socksBalls = TrainingMinigame.SOCKS_BONUS;
            for (int i = 0; i < socksBalls; i++) {
                addResultBall();
            }
        }
        minigame = new TrainingMinigame(trainingFieldContainer, initialTime, minigameHandler, beerFreq, 30, 40, socksBalls, accel);

        minigame.start();
    }

    /**
     * `correctFactor` is 100 or 0, from `minigameHandler`. The guard skips reporting when no game
     * or player is set. Both reply handlers clear the field and player views, reset
     * `trainedPlayer` and `minigame` to null and call `updateAsync`, which returns the screen to
     * the player list.
     */
    protected void trainingFinished(int correctFactor) {
        if (minigame != null && trainedPlayer != null) {
            // Captures the player so the request still has it even if the field changes before the
            // reply.
            final Player buffer = trainedPlayer;
            prefillPlayerId = 0;
            new PlayerActionExecutor(this, buffer).training(
                    correctFactor,
                    useSocks,
                    minigame.getDrunkBeer(),
                    new Handler() {
                        public void handleMessage(Message msg) {
                            ViewGroup playerContainer = (ViewGroup) findViewById(R.id.training_player);
                            playerContainer.removeAllViews();

                            DialogTools.showSuccessDialog(TrainingActivity.this, getString(R.string.trainingSuccessful), R.drawable.menuicon_training);
                            trainingFieldContainer.removeAllViews();
                            trainedPlayer = null;
                            minigame = null;
                            updateAsync();
                        }
                    },
                    new Handler() {
                        public void handleMessage(Message msg) {
                            ViewGroup playerContainer = (ViewGroup) findViewById(R.id.training_player);
                            playerContainer.removeAllViews();

                            DialogTools.showSecretaryDialog(TrainingActivity.this, getString(R.string.training), getString(R.string.trainingUnsuccessful));
                            trainingFieldContainer.removeAllViews();
                            trainedPlayer = null;
                            minigame = null;
                            updateAsync();
                        }
                    }
            );
        }
    }

    /**
     * Each ball is a 12-unit square image passed through `scale`; the number of balls is what the
     * counter shows.
     */
    protected void addResultBall() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.trainingballsmall);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(scale(12), scale(12)));
        trainingResult.addView(imageView);
        updateCounter();
    }

    public void updateCounter() {
        // Shows collected balls over the hits needed; for example, 3 balls with `HITS_NEEDED` at
        // 10 gives "3/10".
        trainingCounter.setText(Integer.toString(trainingResult.getChildCount()) + "/" + Integer.toString(TrainingMinigame.HITS_NEEDED));
    }

    /**
     * Removes the newest ball and does nothing when none are left, so the count cannot go below
     * zero.
     */
    protected void removeBall() {
        if (trainingResult.getChildCount() > 0) {
            trainingResult.removeViewAt(trainingResult.getChildCount() - 1);
            updateCounter();
        }
    }

    public boolean isMinigameRunning() {
        return minigame != null && minigame.isRunning();
    }

    @Override
    protected void regularJob() {
        // While a game is running, only the match icon is updated on the UI thread, and the base
        // periodic work is skipped.
        if (isMinigameRunning()) {
            runOnUiThread(this::updateCurrentMatchIcon);
        } else {
            super.regularJob();
        }
    }


    @Override
    protected void onNotificationMessage(de.elvevio.android.kickitout.model.Message m) {
        // A player refresh reloads the list, and the base class still handles the message
        // afterwards.
        if (m.what == EventType.REFRESH_PLAYERS) {
            updateAsync();

        }
        super.onNotificationMessage(m);
    }

    // message codes sent by the TrainingMinigame
    private Handler minigameHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Code 2 means success (factor 100) and 3 means failure (0). Code 4 adds a ball and 5
            // removes one. Any other code goes to the default `Handler` handling.
            if (msg.what == 2) {
                trainingFinished(100);
            } else if (msg.what == 3) {
                trainingFinished(0);
            } else if (msg.what == 4) {
                addResultBall();
            } else if (msg.what == 5) {
                removeBall();
            } else {
                super.handleMessage(msg);
            }
        }
    };


}
