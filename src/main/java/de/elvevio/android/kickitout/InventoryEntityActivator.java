/*
 * Turns a chosen inventory item into a server activation. It uses the item's "pet" value, or for a
 * few items its physical entity type, to pick the dialog that first collects the needed input: a
 * player, a name, a country, a kit, a clan name or nothing. Most paths end on a background thread
 * via executeInBackground, calling activity.activateInventoryEntity and passing the int result to
 * ActivationListener. Several branches treat result > 0 as success and then expire or reload
 * cached team data. The Secretary and phone tournament paths never call the listener, so callers
 * cannot count on a callback.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.OnKitChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.tools.PlayerFilter;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class InventoryEntityActivator {

	public InventoryEntityActivator(BaseKickitoutActivity activity) {
		this.activity = activity;
	}

	private BaseKickitoutActivity activity;
	
	/**
	 * Checks "pet" first and the physical entity type only for Rename Player, Specialist Training
	 * and Clan Foundation. Anything unmatched is activated with player -1. option and strValue are
	 * used only for Building Site.
	 */
	public void activate(final InventoryEntity ie, ActivationListener listener, int option, String strValue) {
		String pet = ie.get("pet");
		if ("Kit Design".equals(pet)) {
			useKitDesignItem(ie, listener);
		} else if ("Relocation".equals(pet)) {
			useRelocationItem(ie, listener);
		} else if ("Rename".equals(pet)) {
			useRenameItem(ie, listener);
		} else if ("Rename Stadium".equals(pet)) {
			useRenameStadiumItem(ie, listener);
		} else if ("Secretary".equals(pet)) {
			useSecretary(ie, listener);
		} else if ("Tournament Ticket".equals(pet)) {
			useTournamentTicket(ie, listener);
		} else if ("Building Site".equals(pet)) {
			useItemWithValues(ie, option, strValue, listener);
		} else if ("Crystal Ball".equals(pet)) {
			// Only players whose canImprove() is true are listed.
			useGenericItemWithPlayer(ie, listener, new PlayerFilter() {
				public boolean visible(Player p) {
					return p.canImprove();
				}
				public boolean available(Player p) {
					return true;
				}
			});
		} else if ("Specialist Eraser".equals(pet)) {
			// Lists only players who already have a specialist, meaning anything other than
			// "NONE".
			useGenericItemWithPlayer(ie, listener, new PlayerFilter() {
				public boolean visible(Player p) {
					return !"NONE".equals(p.getSpecialist());
				}
				public boolean available(Player p) {
					return true;
				}
			});
		} else if ("Prolongation".equals(pet)) {
			useGenericItemWithPlayer(ie, listener, new PlayerFilter() {
				public boolean available(Player p) {
					return true;
				}

				// The contract length defaults to 1 when the player has no contract, and target =
				// length + opt1. A player is hidden if opt1 ≤ 0, if target exceeds the career, or
				// if the player resigns next birthday. Otherwise an item covers its own class and
				// every lower one, in the order beginner, silver, gold, platinum. For example,
				// with contract opt2 2, item opt1 1 and career 4, target 3 ≤ 4, so a silver item
				// lists beginner and silver players but not gold ones. An unknown subtype hides
				// everyone.
				public boolean visible(Player p) {
					InventoryEntity contract = CachedInventory
							.getInstance().findContractForPlayer(p.getId());
					int contractLength = 1;
					if (contract != null) {
						contractLength = (int) contract.getOpt2();
					}
					
					int target = contractLength + (int) ie.getOpt1();
					if (contractLength>=target) return false;
					if (target>p.getCareer())return false;
					if ("beginner".equalsIgnoreCase(ie.getSubtype())) {
						if (p.resignsNextBirthday())
							return false;
						if ("beginner".equalsIgnoreCase(p.getPlayerClass())) return true;
					} else if ("silver".equalsIgnoreCase(ie.getSubtype())) {
						if (p.resignsNextBirthday())
							return false;
						if ("beginner".equalsIgnoreCase(p.getPlayerClass()) || "silver".equalsIgnoreCase(p.getPlayerClass())) return true;
					} else if ("gold".equalsIgnoreCase(ie.getSubtype())) {
						if (p.resignsNextBirthday())
							return false;
						if ("beginner".equalsIgnoreCase(p.getPlayerClass()) 
								|| "silver".equalsIgnoreCase(p.getPlayerClass()) 
								|| "gold".equalsIgnoreCase(p.getPlayerClass())) return true;					
					} else if ("platinum".equalsIgnoreCase(ie.getSubtype())) {
						if (p.resignsNextBirthday())
							return false;
						if ("beginner".equalsIgnoreCase(p.getPlayerClass()) 
								|| "silver".equalsIgnoreCase(p.getPlayerClass()) 
								|| "gold".equalsIgnoreCase(p.getPlayerClass())
								|| "platinum".equalsIgnoreCase(p.getPlayerClass()))	return true;						
					}
					return false;
				}
			});
		} else if ("Magic Shoes".equals(pet)) {
			useGenericItemWithPlayer(ie, listener, new PlayerFilter() {
				public boolean visible(Player p) {
					// Players whose foot is already "BOTH" are not offered.
					return !"BOTH".equals(p.getFoot());
				}

				public boolean available(Player p) {
					return true;
				}
			});
		} else if ("Boost".equals(pet)) {
			useGenericItemWithPlayer(ie, listener, new PlayerFilter() {
				public boolean available(Player p) {
					return true;
				}

				// Players who can still improve are never shown. A silver boost needs Q ≤ 60,
				// enlightenment needs Q ≤ 101 and a superstitious player, and protein needs a
				// player who is not superstitious. Subtypes are matched case-sensitively here,
				// unlike the Prolongation checks.
				public boolean visible(Player p) {
					if ("silver".equals(ie.getSubtype())
							&& p.getQ() > 60)
						return false;
					if ("enlightenment".equals(ie.getSubtype())
							&& (p.getQ() > 101 || !p.isSuperstitious()))
						return false;
					if ("protein".equals(ie.getSubtype())
							&& p.isSuperstitious())
						return false;
					return !p.canImprove();
				}
			});
		} else if ("Rename Player".equals(ie.getPhysicalEntityType())) {
			useRenamePlayerItem(ie, listener);
		} else if ("Specialist Training".equals(ie.getPhysicalEntityType())) {
			// The "select" subtype takes two steps: first a player without a specialist, then a
			// specialist for that player. Both values go to useItemWithValues. Other subtypes
			// activate with no player (-1).
			if ("select".equalsIgnoreCase(ie.getSubtype())) {
				DialogTools.showChoosePlayerDialog(activity,
						InventoryItemVisualizer.getName(activity,
								ie.getPhysicalEntityType()),
						new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, final long playerId) {
								DialogTools
										.showChooseSpecialistDialog(
												activity,
												playerId,
												new OnStringChangeListener() {
													public void onChangeString(
															String specialist) {
														useItemWithValues(ie,
																playerId,
																specialist,
																listener);
													}
												});
							}
						}, new PlayerFilter() {
							public boolean visible(Player p) {
								return "NONE".equals(p.getSpecialist());
							}

							public boolean available(Player p) {
								return true;
							}
						});
			} else {
				useGenericItem(-1, ie, listener);
			}
		} else if ("Clan Foundation".equals(ie.getPhysicalEntityType())) {
			// Founding is offered only while the team's "clan" value is null or empty; otherwise a
			// warning is shown and the listener is not called.
			if (TextUtils.isEmpty(activity.getTeam().get("clan"))) {
				useClanFoundationItem(ie, listener);
			} else {
				DialogTools.showWarning(activity, activity.getString(R.string.warn_already_in_clan));
			}
		} else {
			useGenericItem(-1, ie, listener);
		}
	}

	/**
	 * The player dialog's callback is moved to the UI thread before the name dialog opens. A null
	 * name or one shorter than 5 characters is dropped silently, with no activation and no
	 * listener call.
	 */
	public void useRenamePlayerItem(final InventoryEntity ie, ActivationListener listener) {
		useItemWithPlayer(ie, (entity, playerId) -> {
			activity.runOnUiThread(() -> {
				DialogTools.showRenamePlayerDialog(activity, playerId, (name) -> {
					if (name == null || name.length() < 5)
						return;
					activity.executeInBackground(() -> {
						int result = activity.activateInventoryEntity(entity, playerId, true, name);
						listener.onActivated(entity, result);
					});
				});
			});
		}, new PlayerFilter() {
			public boolean visible(Player p) {
				return true;
			}
			public boolean available(Player p) {
				return true;
			}
		});
	}

	/**
	 * Unlike the rename paths, the clan string is sent with no length check, with player 0.
	 */
	private void useClanFoundationItem(final InventoryEntity ie, final ActivationListener listener) {
		DialogTools.showClanFoundationDialog(activity, new OnStringChangeListener(){
			public void onChangeString(String clanFoundationString) {
				activity.executeInBackground(new Runnable() {
					public void run() {
						int result = activity.activateInventoryEntity(ie, 0, true, clanFoundationString);
						listener.onActivated(ie, result);								
					}
				});
				
			}
		});
	}
	
	private void useGenericItemWithPlayer(final InventoryEntity ie,
			ActivationListener listener, PlayerFilter filter) {
		DialogTools.showChoosePlayerDialog(activity,
				InventoryItemVisualizer.getName(activity,
						ie.getPhysicalEntityType()), new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, final long playerId) {
						// The long player id is narrowed to int for useGenericItem.
						useGenericItem((int) playerId, ie, listener);
					}
				}, filter);
	}

	/**
	 * Performs no activation itself; it only passes the picked player id to the listener, which
	 * must activate.
	 */
	private void useItemWithPlayer(final InventoryEntity ie, final PlayerActivationListener listener,
			PlayerFilter filter) {
		DialogTools.showChoosePlayerDialog(activity,
				InventoryItemVisualizer.getName(activity,
						ie.getPhysicalEntityType()), new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, final long playerId) {
						listener.onActivated(ie, playerId);
					}
				}, filter);
	}

	/**
	 * Passes the Restaurant entity, or null if there is none, to the activity. The listener is
	 * never invoked on this path.
	 */
	private void useSecretary(final InventoryEntity ie, ActivationListener listener) {
		final InventoryEntity restaurant = CachedInventory.getInstance()
				.findInventoryEntityByType("Restaurant");
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.useSecretary(ie, restaurant);
			}
		});
	}

	/**
	 * Buddies are loaded on a background thread before the UI step. On tablets the listener gets 1
	 * when the organize dialog runs its callback. On phones OrganizeTournamentActivity opens
	 * directly and the listener is not called.
	 */
	private void useTournamentTicket(final InventoryEntity ie, final ActivationListener listener) {
		activity.executeInBackground(new Runnable(){
			public void run() {
				final List buddies = BuddiesCache.getInstance().getFilledBuddies();
				activity.runOnUiThread(new Runnable(){
					
					public void run() {
						if(activity.isTablet()){
							DialogTools.showOrganizeTournamentDialog(activity, new Runnable(){
								public void run() {
									listener.onActivated(ie, 1);
								}
							}, buddies);
						}else{
							activity.startActivity(new Intent(activity,
									OrganizeTournamentActivity.class));
						}
					}
				});
				
			}
		});
		
	}


	/**
	 * The item's own "opt1" string is sent as the value. player -1 is used by callers for items
	 * that need no player.
	 */
	public void useGenericItem(final int player, final InventoryEntity ie, final ActivationListener listener) {
		activity.executeInBackground(new Runnable(){
			public void run() {
				int result = activity.activateInventoryEntity(ie, player, true,
						ie.get("opt1"));
				listener.onActivated(ie, result);				
			}
		});
	}

	public void useItemWithValues(final InventoryEntity ie, final long playerId,
			final String stringValue, final ActivationListener listener) {
		activity.executeInBackground(new Runnable(){
			public void run() {
				int result = activity.activateInventoryEntity(ie, playerId, true,
						stringValue);
				listener.onActivated(ie, result);				
			}
		});
	}

	private void useKitDesignItem(final InventoryEntity ie, ActivationListener listener) {
		DialogTools.showKitDesignDialog(activity, new OnKitChangeListener() {

			public void onChangeKit(final String color1, final String color2,
					final int emblemIndex) {
				activity.executeInBackground(new Runnable() {
					public void run() {
						// Goes straight to the kit design web service with the login token rather
						// than through activateInventoryEntity. On success it expires and reloads
						// the team, drops every player's cached face bitmap and queues UPDATE_UI.
						// A ConnectivityException is reported as result 0.
						try {
							Log.d("KiO", "changing kit design to " + color1
									+ "/" + color2 + ", emblem " + emblemIndex);
							int result = TeamCsvWebservice.getInstance()
									.changeKitDesign(LoginTokenProvider.get(), color1,
											color2, emblemIndex);
							if (result > 0) { // no error
								MyTeamHolder.getInstance().expire();
								activity.loadTeam();
								// since the face bitmap might be outdated
								for (Player p : MyPlayersHolder.getInstance()
										.getPlayers())
									FaceBitmapProducer.removeFromCache(p
											.getId());
								EventMessageQueue.getInstance().enqueue(EventType.UPDATE_UI);
							}
							listener.onActivated(ie, result);
						} catch (ConnectivityException e) {
							listener.onActivated(ie, 0);
						}
					}
				});
			}
		});
	}

	protected void useRenameStadiumItem(final InventoryEntity ie, ActivationListener listener) {
		DialogTools.showRenameStadiumDialog(activity, new OnStringChangeListener() {

			public void onChangeString(final String stadiumName) {
				// Names shorter than 5 characters are ignored. This path runs under a progress
				// dialog and, on success, refreshes the inventory from the server, which the other
				// rename paths do not.
				if (stadiumName == null || stadiumName.length() < 5)
					return;
				DialogTools.doWithProgressDialog(activity,
						activity.getString(R.string.waitforserver),
						new Runnable() {
							public void run() {
								int result = activity
										.activateInventoryEntity(ie, 0, true,
												stadiumName);
								if (result>0) {
									CachedInventory.getInstance()
											.updateInventoryFromServer();
								}
								listener.onActivated(ie, result);
							}
						});
			}
		});
	}

	public void useRenameItem(final InventoryEntity ie, ActivationListener listener) {
		DialogTools.showRenameDialog(activity, new OnStringChangeListener() {

			public void onChangeString(final String newName) {
				if (newName == null || newName.length() < 5) return;
				activity.executeInBackground(new Runnable() {
					public void run() {
						// The team rename is sent with player -1, while the stadium, relocation
						// and clan paths use 0.
						int result = activity.activateInventoryEntity(ie, -1, true, newName);
						if (result>0) {
							MyTeamHolder.getInstance().expire();
						}
						listener.onActivated(ie, result);
					}
				});
			}
		});
	}

	private void useRelocationItem(final InventoryEntity ie, ActivationListener listener) {
		DialogTools.showCountryChangeDialog(activity, new OnStringChangeListener() {
			public void onChangeString(final String countryCode) {
				activity.executeInBackground(new Runnable() {
					public void run() {
						Log.d("KiO", "relocating to " + countryCode);
						int result = activity.activateInventoryEntity(ie, 0, true, countryCode);
						// A relocation changes team data, so the cached team is expired and
						// reloaded before the listener is told.
						if (result>0) {
							MyTeamHolder.getInstance().expire();
							activity.loadTeam();
						}
						listener.onActivated(ie, result);
					}
				});
			}
		});
	}

	/**
	 * Despite the parameter name, the second argument carries the picked player id, not an
	 * activation result.
	 */
	public interface PlayerActivationListener{
		void onActivated(InventoryEntity ie, long result);
	}

	public interface ActivationListener{
		void onActivated(InventoryEntity ie, int result);
	}

}
