/*
 * Builds and fills a player tile from a Player, its Team and cached inventory data, or blanks the
 * tile when no player is set. Callers set the provider up through the setters and then call
 * createView, which inflates the chosen layout and runs fillView; fillView can also refill an
 * existing view. Each widget is looked up by id and filled only when it is present, so one
 * provider serves several layouts. The optional field position posForQ switches the shown strength
 * from a health-weighted value to a position-specific match quality, and one shared click listener
 * is attached to the root, the tile and the replace button, which carry the player id as a tag.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.CurrentSetupHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.view.HealthView;
import de.elvevio.android.kickitout.view.PlayerFaceOverlayView;
import de.elvevio.android.kickitout.view.QCircleView;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.storage.ISelectionStorage;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;
import java.util.Locale;

/**
 * creates and fills player views
 * 
 */
public class PlayerViewProvider extends ViewProvider {

	private final BaseKickitoutActivity activity;
	/**
	 * Copied from the player in detailed mode when the player has a positive auction factor;
	 * otherwise it stays 0.
	 */
	private int playerAuctionFactor = 0;
	private Player player;
	private View.OnClickListener listener;
	private Handler handler;
	private boolean withDetails;
	/**
	 * Defaults to the standard tile; setLayoutResId must be called before createView for another
	 * layout to be inflated.
	 */
	private int layoutResId = R.layout.player_tile;
	private final Team team;
	/**
	 * Chooses between the large and the mini face bitmap producer.
	 */
	private boolean big = true;
	/**
	 * When null, the Q circle shows a health-weighted value; when set, match quality for this
	 * field position is computed instead, and the position is also stored as a tag on the tile.
	 */
	private Vector2 posForQ = null;
	/**
	 * Only requests the button; updateReplaceButton also requires a player with no current
	 * transfer fee before the button is enabled.
	 */
	private boolean showReplaceButton = false;
	private ISelectionStorage selectionStorage;

	public PlayerViewProvider(BaseKickitoutActivity activity, final Team team, Player player,
			Handler handler, boolean withDetails) {
		this.activity = activity;
		this.player = player;
		this.handler = handler;
		this.withDetails = withDetails;
		this.team = team;
		// Read once here and used by fillView to mark players that belong to any saved setup.
		selectionStorage = activity.getSelectionStorage();
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	public void setPosForQ(Vector2 posForQ) {
		this.posForQ = posForQ;
	}

	public void setShowReplaceButton(boolean showReplaceButton) {
		this.showReplaceButton = showReplaceButton;
	}

	public void setBig(boolean big) {
		this.big = big;
	}

	public View createView(LayoutInflater inflater) {

		// Inflated without a parent; filling happens before scaling, so the scaling covers the
		// filled content.
		View v = inflater.inflate(layoutResId, null);

		fillView(v);

		GUITools.scaleViewAndChildren(v);

		return v;
	}

	private void fillImageViewWithFace(Player player, View v) {
		ImageView face = (ImageView) v.findViewById(R.id.face);
		String color1, color2;
		// A player color that is null or the literal text "null" means the player has no own
		// colors, so both team colors are used instead.
		if (player.get("color1") == null || "null".equals(player.get("color1"))) {
			color1 = team.get("color1");
			color2 = team.get("color2");
		} else {
			color1 = player.get("color1");
			color2 = player.get("color2");
		}

		if (player != null) {

			// Tags the face view with the player id, which is also handed to the async face
			// producer.
			face.setTag(R.id.TAGKEY_PLAYER, player.getId());
			if (big) {
				// Goalkeepers get the two colors passed in swapped order.
				if ("GOAL".equals(player.getPlayerPosition())) {
					FaceBitmapProducer.fillFaceAsyncBig(v.getContext(), face, handler, player.getId(),
							player.getFace(), color2, color1);
				} else {
					FaceBitmapProducer.fillFaceAsyncBig(v.getContext(), face, handler, player.getId(),
							player.getFace(), color1, color2);
				}
			} else {
				if ("GOAL".equals(player.getPlayerPosition())) {
					FaceBitmapProducer.fillFaceAsyncMini(v.getContext(), face, handler, player.getId(),
							player.getFace(), color2, color1);
				} else {
					FaceBitmapProducer.fillFaceAsyncMini(v.getContext(), face, handler, player.getId(),
							player.getFace(), color1, color2);
				}
			}
		} else {
			face.setImageResource(R.drawable.face_dummy);
		}
	}

	public void fillView(final View v) {
		if (player != null) {
			GUITools.setTypefaceByTag(v);

			fillImageViewWithFace(player, v);

			// Computed once so the Q circle and the info dialog opened from it use the same bonus;
			// only superstitious players get a mascot bonus.
			final int mascotBonus;
			QCircleView qcircle = (QCircleView) v.findViewById(R.id.qcircle);
			if (qcircle != null) {
				if (player.isSuperstitious()) {
					mascotBonus = CachedInventory.getInstance().calcMascotBonus();
				} else {
					mascotBonus = 0;
				}
				updateQCircle(qcircle, posForQ, mascotBonus);
				qcircle.setOnClickListener(view -> {
					DialogTools.showPlayerMatchQInfo(
							activity,
							player,
							(ImageView) v.findViewById(R.id.face),
							mascotBonus);
				});
			}

			final ImageView feet = (ImageView) v.findViewById(R.id.feet);
			if (feet != null) {
				GUITools.fillImageViewWithFeet(feet, player.getFoot());
			}

			final ImageView personality = (ImageView) v.findViewById(R.id.personality);
			if (personality != null) {
				personality.setImageDrawable(getDrawable("personality_" + player.getPersonality().toLowerCase(Locale.ENGLISH)));
				personality.setVisibility(View.VISIBLE);
			}

			QualityView qDetail = (QualityView) v.findViewById(R.id.qualityDetail);
			if (qDetail != null) {
				// The remaining boost time in seconds is validity minus now, divided by 1000; a
				// boost valid for another 90000 ms shows a 90-second timespan.
				if (player.getEffBoost() > 0) {
					qDetail.setQuality(player.getQuality() + " " + activity.getString(R.string.boost)
							+ " +" + player.getEffBoost() + " (" + GUITools.formatTimespan(activity,
									(int) ((player.getBoostValidity() - System
											.currentTimeMillis()) / 1000))
							+ ")");
				} else {
					qDetail.setQuality(player.getQuality());
				}
			}
			HealthView hDetail = (HealthView) v.findViewById(R.id.healthDetail);
			if (hDetail != null) {
				hDetail.setHealth(player.getHealth());
			}

			// Without a position the method stops here, so the name, salary, tags, click listener
			// and markers below are not set on this view.
			if (TextUtils.isEmpty(player.getPlayerPosition())) {
				return;
			}

			// Position text, color and icon all derive from the lower-cased position, e.g. a
			// position "GOAL" reads the string "shortPos_goal" and the drawable "position_goal".
			final String playerPosDescription = getString("shortPos_" + player.getPlayerPosition().toLowerCase(Locale.ENGLISH));
			final TextView pos = (TextView) v.findViewById(R.id.pos);
			if (pos != null) {
				fillTextView(pos, playerPosDescription);
				pos.setTextColor(GUITools.POSITION_COLOR_MAP.get(player.getPlayerPosition()));
			}
			final TextView goals = (TextView) v.findViewById(R.id.goals);
			if (goals != null) {
				fillTextView(goals, Integer.toString(player.getGoals()));
			}
			final String playerSpec = getPlayerSpecialist();
			final String playerSpecAbbr = getPlayerSpecialistAbbreviated();
			fillTextView(v.findViewById(R.id.spec), playerSpecAbbr);

			// One drawable is shared by both position image views.
			final BitmapDrawable bd = activity
					.getBitmapDrawable("position_" + player.getPlayerPosition().toLowerCase(Locale.ENGLISH));
			final ImageView ivpos = (ImageView) v.findViewById(R.id.ImageViewPlayerPosition);
			if (ivpos != null) {
				ivpos.setImageDrawable(bd);
			}

			final ImageView ivpos2 = (ImageView) v.findViewById(R.id.ImageViewPlayerPosition2);
			if (ivpos2 != null) {
				ivpos2.setImageDrawable(bd);
			}

			PlayerFaceOverlayView over = (PlayerFaceOverlayView) v.findViewById(R.id.overlay);
			if (over != null) {
				over.setPlayer(player);
				over.setPositionOnField(posForQ);
				// The overlay gets the rounded match quality for posForQ, computed separately from
				// the Q circle value.
				double matchQuality = PlayerQCalculator.calculatePlayerGameQuality(activity, player,
						posForQ);

				over.setShowInfo(true);
				over.setMatchQ((int) Math.round(matchQuality));
			}

			if (withDetails) {
				fillTextView(v.findViewById(R.id.name), player.getName() + ", "
						+ player.getFirstname() + " (" + player.getAge() + ")");
			} else {
				fillTextView(v.findViewById(R.id.name),
						player.getName() + " (" + player.getAge() + ")");
			}

			int salary = player.getSalary();

			InventoryEntity contractE = CachedInventory.getInstance().findContractForPlayer(
					player.getId());
			if (contractE != null) // a contract overrides the salary
			{
				salary = (int) contractE.getOpt3();
			}

			fillTextView(v.findViewById(R.id.playersalary),
					getString(R.string.salary) + ": " + GUITools.formatPrice((long) salary));

			// Click handlers find the player through this tag rather than through the provider.
			v.setTag(R.id.TAGKEY_PLAYER, player.getId());
			v.setOnClickListener(listener);

			if (v.findViewById(R.id.player_tile) != null) {
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_PLAYER, player.getId());
				v.findViewById(R.id.player_tile).setOnClickListener(listener);
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_POSITION, posForQ);
			}

			final ImageView ivHealth = (ImageView) v.findViewById(R.id.health);
			if (ivHealth != null) {
				ivHealth.setVisibility(View.VISIBLE);
				GUITools.fillHealthIndicator(ivHealth, player.getHealth());
				TextView textView = (TextView) v.findViewById(R.id.healthinfo);
				if (textView != null) {
					int minutesUntilFullHealth = player.calcMinutesUntilFullHealth();
					if (minutesUntilFullHealth > 0) {
						textView.setText(Integer.toString(minutesUntilFullHealth) + "\nmin");
					}
				}
			}

			updateReplaceButton(v);

			// The flag drawable is looked up with the country code as resource name; getIdentifier
			// returns 0 when no such drawable exists, which skips the flag.
			int flagId = v.getResources().getIdentifier(player.get("countryCode"), "drawable",
					"de.elvevio.android.kickngoal");

			if (flagId > 0) {
				ImageView flagViewFlag = (ImageView) v.findViewById(R.id.ImageViewFlag);
				if (flagViewFlag != null) {
					flagViewFlag.setImageBitmap(BaseKickitoutActivity.decodeSampledBitmapFromResource(v.getResources(),
							flagId, 32, 24));

					flagViewFlag.setImageResource(flagId);
					flagViewFlag.setPadding(8, 3, 3, 3);
				}
			}

			// The transfer-list marker shows whenever a positive current transfer fee is set.
			setVisibility(v.findViewById(R.id.ImageViewTransferlist), player
					.getCurrentTransferFee() > 0 ? View.VISIBLE : View.GONE);
			setVisibility(v.findViewById(R.id.ImageViewCurrentlySetup), CurrentSetupHolder
					.isPlayerSetup(player.getId()) ? View.VISIBLE
					: View.GONE);
			// When the player is in the current setup, the saved-setup marker is left unchanged.
			if (!CurrentSetupHolder.isPlayerSetup(player.getId())) {
				setVisibility(v.findViewById(R.id.ImageViewInSavedSetup),
						selectionStorage.isPlayerInAnySavedSetup(player.getId()) ? View.VISIBLE
								: View.GONE);
			}
			// The new-player marker is shown only for players of this team whose getInDays is
			// below 3.
			setVisibility(
					v.findViewById(R.id.ImageViewNewPlayer),
					player.getTeamId() == team.getId() && player.getInDays() < 3 ? View.VISIBLE
							: View.GONE);
			setVisibility(
					v.findViewById(R.id.ImageViewWillResign),
					player.resignsNextBirthday() ? View.VISIBLE
							: View.GONE);

			// The contract icon is always made visible; its drawable is replaced only when a
			// contract exists, using the contract's second option value in the name, e.g.
			// "player_contract_2".
			setVisibility(v.findViewById(R.id.ImageViewContract), View.VISIBLE);

			InventoryEntity contract = CachedInventory.getInstance().findContractForPlayer(
					player.getId());
			if (contract != null) {
				long comp = contract.getOpt2();
				if (v.findViewById(R.id.ImageViewContract) != null) {
					fillWithDrawable(activity, (ImageView) v.findViewById(R.id.ImageViewContract),
							"player_contract_" + comp);
				}
			}

			if (withDetails) {
				final String posAndPersonality;
				final String playerPersonality;
				if (player.getAuctionFactor() > 0) {
					playerAuctionFactor = player.getAuctionFactor();
				}

				posAndPersonality = playerPosDescription
						+ ", "
						+ getString(
								"personality_" + player.getPersonality().toLowerCase(Locale.ENGLISH));

				// The title key uses only the first two characters of the raw position value, e.g.
				// "playerposition_GO" for "GOAL".
				playerPersonality = getString(
						"playerposition_"
								+ player.get("playerPosition").substring(0, 2))
						+ " (" + posAndPersonality + ")";

				// The specialist name and abbreviation are appended, highlighted, only when the
				// player has a specialist.
				final String playerPositionAndPersonality = TextUtils.isEmpty(playerSpec) ? playerPersonality
						: playerPersonality + ", "
								+ GUITools.addFontTagHighlight(
										playerSpec + " (" + getPlayerSpecialistAbbreviated() + ")");

				if (v.findViewById(R.id.playerinfo1) != null) {
					((TextView) v.findViewById(R.id.playerinfo1)).setText(Html
							.fromHtml(playerPositionAndPersonality));
					((TextView) v.findViewById(R.id.playerinfo1)).setTextColor(GUITools.POSITION_COLOR_MAP.get(player.getPlayerPosition()));
				}

				String s2 = getString(R.string.goals) + ": " + player.get("goals") + ", "
						+ getString(R.string.matches) + ": " + player.get("matches");

				if (v.findViewById(R.id.playerinfo2) != null) {
					((TextView) v.findViewById(R.id.playerinfo2)).setText(Html.fromHtml(s2));
				}

				String s3;

				// The salary here already includes the contract override from above, so zero also
				// covers a contract that pays nothing.
				if (salary == 0) {
					s3 = getString(R.string.player_no_salary);
				} else {
					s3 = getString(R.string.salary) + ": " + GUITools.formatPrice((long) salary)
							+ " " + getString(R.string.perMatch);
				}
				if (player.getLastTransferFee() > 0) {
					s3 += " " + getString(R.string.buyPrice) + ": "
							+ GUITools.formatPrice(player.getLastTransferFee());
				}
				if (v.findViewById(R.id.playerinfo3) != null) {
					((TextView) v.findViewById(R.id.playerinfo3)).setText(Html.fromHtml(s3));
				}

				String s4 = "";
				if (player.getCurrentTransferFee() > 0) {
					s4 = getString(R.string.onTranferListFor) + ": "
							+ GUITools.formatPrice(player.getCurrentTransferFee());
					if (player.getAuctionFactor() > 0) {
						s4 += " " + getString(R.string.auction);
					}
				}
				// The not-for-sale text replaces any transfer-list text built above.
				if (player.isNotForSale()) {
					s4 = GUITools.addFontTagRed(getString(R.string.notforsale));
				}
				if (v.findViewById(R.id.playerinfo4) != null) {
					((TextView) v.findViewById(R.id.playerinfo4))
							.setText(Html.fromHtml(s4));
				}

				String s5 = "";
				if (player.getTeamId() != team.getId()) {
					s5 = player.get("teamName");
					if (s5 == null) {
						s5 = "";
					}
				} else {
					if (player.resignsNextBirthday()) {
						s5 = GUITools.addFontTagRed((getString(R.string.resignesSoon)));
					} else if (player.getHealth() < 90) {
						s5 = GUITools.addFontTagRed((getString(R.string.lowhealth)));
					}
				}
				if (v.findViewById(R.id.playerinfo5) != null) {
					((TextView) v.findViewById(R.id.playerinfo5)).setText(Html.fromHtml(s5));
				}

				ImageView ivClass = (ImageView) v.findViewById(R.id.ImageViewPlayerClass);
				if (ivClass != null) {
					// The class icon is hidden when isKng is true.
					if (activity.isKng()) {
						ivClass.setVisibility(View.GONE);
					} else {
						ivClass.setImageDrawable(getDrawable(
								"player_" + player.getPlayerClass()));
						ivClass.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								DialogTools.showPlayerClassInfoDialog(
										v.getContext(),
										player.getPlayerClass(),
										getString(
												"playerclass_"
														+ player.getPlayerClass()));

							}
						});
					}
				}

				// The help icon and clickable info line exist only when a specialist is set and is
				// not "NONE"; the local listener shadows the field and opens the specialist info
				// dialog through an animated click.
				if (TextUtils.isEmpty(player.getSpecialist()) || "NONE".equals(player.getSpecialist())) {
					setVisibility(v.findViewById(R.id.positionHelp),
							View.GONE);
				} else {

					View.OnClickListener listener = activity.createAnimatedClickListener(new Runnable() {

						@Override
						public void run() {

							DialogTools.showPlayerSpecialistInfo(activity, player,
									team, (ImageView) v.findViewById(R.id.face));

						}
					});

					if (v.findViewById(R.id.playerinfo1) != null) {
						v.findViewById(R.id.playerinfo1).setOnClickListener(listener);
					}
					if (v.findViewById(R.id.positionHelp) != null) {
						v.findViewById(R.id.positionHelp).setOnClickListener(listener);
						v.findViewById(R.id.positionHelp).setVisibility(View.VISIBLE);
					}
				}

			}

		} else {

			// Empty slot: placeholder face, hidden indicators and cleared texts.
			ImageView face = (ImageView) v.findViewById(R.id.face);

			face.setImageResource(R.drawable.face_dummy);

			hideView(v, R.id.qcircle);
			hideView(v, R.id.feet);
			hideView(v, R.id.health);

			setVisibility(v.findViewById(R.id.ImageViewCurrentlySetup), View.GONE);
			setVisibility(v.findViewById(R.id.ImageViewInSavedSetup), View.GONE);

			fillTextView(v.findViewById(R.id.pos), "");
			fillTextView(v.findViewById(R.id.spec), "");
			fillTextView(v.findViewById(R.id.name), "");

			// A player id tag of 0 marks an empty slot for the shared listener, and the position
			// tag tells it which field position the slot belongs to.
			v.setTag(R.id.TAGKEY_PLAYER, 0);
			v.setTag(R.id.TAGKEY_POSITION, posForQ);
			v.setOnClickListener(listener);

			if (v.findViewById(R.id.player_tile) != null) {
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_PLAYER, 0);
				v.findViewById(R.id.player_tile).setOnClickListener(listener);
				v.findViewById(R.id.player_tile).setTag(R.id.TAGKEY_POSITION, posForQ);
			}

			setVisibility(v.findViewById(R.id.replace), View.GONE);

		}
	}

	public void updateReplaceButton(View v) {
		final ImageButton ivReplace;
		ivReplace = (ImageButton) v.findViewById(R.id.replace);
		if (ivReplace != null) {
			// Visibility follows the requested flag alone, while the local flag below also needs a
			// player with no current transfer fee; a listed player therefore gets a visible but
			// disabled button with the transfer-list icon.
			ivReplace.setVisibility(showReplaceButton ? View.VISIBLE : View.GONE);

			boolean showReplaceButton = this.showReplaceButton && player != null
					&& player.getCurrentTransferFee() == 0;

			if (showReplaceButton) {
				ivReplace.setEnabled(true);
				ivReplace.setImageResource(R.drawable.player_exchange);
				ivReplace.setTag(R.id.TAGKEY_PLAYER, player.getId());
				// Wraps the shared listener so a click animates the button.
				ivReplace.setOnClickListener(new AnimatedButtonListener(ivReplace
						.getContext(), listener));
			} else {
				ivReplace.setEnabled(false);
				ivReplace.setImageResource(R.drawable.menuicon_transferlist);
			}
		}
	}

	/**
	 * Returns the value shown, or 0 without touching the view when no player is set.
	 */
	public int updateQCircle(QCircleView qcircle, Vector2 posForQ, int mascotBonus) {
		if (player == null) {
			return 0;
		}

		qcircle.setVisibility(View.VISIBLE);

		// Example: Q 70, boost 5, mascot bonus 3 and health 80 give 78 × 80 × 0.01 = 62.4, shown
		// as 62.
		double qTimesHealth = (player.getQ() + player.getEffBoost()
				+ mascotBonus) * player.getHealth();
		int q = (int) Math.round(qTimesHealth * 0.01d);
		// With a field position the health-weighted value is discarded in favour of the
		// position-specific match quality.
		if (posForQ != null) {
			q = (int) Math.round(PlayerQCalculator.calculatePlayerGameQuality(
					qcircle.getContext(), player, posForQ));
		}
		qcircle.setQ(q);

		// The circle also receives the unweighted sum of Q, boost and mascot bonus.
		qcircle.setPlayerQ(player.getQ() + player.getEffBoost() + mascotBonus);

		return q;
	}

	public String getPlayerSpecialist() {
		if (player == null) {
			return "";
		}
		// SPECIALISTS and the resource id arrays are parallel, so the index found here selects the
		// matching string; an unknown specialist gives -1 and an empty string.
		Integer index = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());

		String spec = index >= 0 ? getString(Settings.SPECIALIST_RESIDS[index]) : "";

		if (player.isSuperstitious()) {
			int mascotBonus = CachedInventory.getInstance().calcMascotBonus();
			// A mascot bonus of 3 appends " (+3)"; no suffix is added when the bonus is 0.
			spec += mascotBonus > 0 ? " (+" + Integer.toString(mascotBonus) + ")" : "";
		}

		return spec;
	}

	public String getPlayerSpecialistAbbreviated() {
		if (player == null) {
			return "";
		}
		// Same lookup as getPlayerSpecialist, using the abbreviation resources and without the
		// mascot suffix.
		Integer index = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());

		String spec = index >= 0 ? getString(Settings.SPECIALIST_ABBR_RESIDS[index]) : "";
		return spec;
	}

	public String getPlayerSpecialistDescription() {
		if (player == null) {
			return "";
		}
		// Same lookup again, using the description resources.
		Integer index = Arrays.asList(Settings.SPECIALISTS).indexOf(player.getSpecialist());

		String spec = index >= 0 ? getString(Settings.SPECIALIST_DESCR_RESIDS[index])
				: "";
		return spec;
	}

	/**
	 * Must be set before filling; it is attached to the root, the tile and the replace button.
	 */
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
