/*
 * Models a player's inventory as a mutable list of InventoryEntity and answers questions about it
 * with linear scans. Most lookups match entities by their physical entity type string and, where
 * needed, by subtype, name or numbered opt fields. The stadium getters read opt fields from the
 * found stadium or a built-in default. Upkeep, salary and income totals sum numeric fields over
 * matching entries.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Stadium;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Abstract representation of a player's inventory.
 */
public abstract class Inventory {

	/**
	 * Filter passed to calcUpkeep to choose which entries count.
	 */
	public interface AcceptedInventoryEntity {
		public boolean accepts(InventoryEntity e);
	}

	/**
	 * getInventory returns this same list, so changes by callers directly affect every lookup.
	 */
	protected List<InventoryEntity> inventory = new ArrayList<InventoryEntity>();

	public List<InventoryEntity> getInventory() {
		return inventory;
	}


	public InventoryEntity findOffice() {
		return findInventoryEntityByType("Office");
	}


	/**
	 * Returns the first inventory object of given type, or null if there is none.
	 * 
	 * @param physicalEntityType
	 * @return
	 */
	public InventoryEntity findInventoryEntityByType(
			String physicalEntityType) {
		// The first match in list order wins when several entries share a type.
		for (InventoryEntity e : inventory) {
			if (physicalEntityType.equals(e.getPhysicalEntityType()))
				return e;
		}
		return null;
	}

	/**
	 * Sums each entry's count rather than counting entries; two entries with counts 3 and 2 give
	 * 5.
	 */
	public int countInventoryEntityByType(
			String physicalEntityType) {
		int count=0;
		for (InventoryEntity e : inventory) {
			if (physicalEntityType.equals(e.getPhysicalEntityType()))
				count+=e.getCount();
		}
		return count;
	}

	public InventoryEntity findInventoryEntityByType(
			String physicalEntityType, String subtype) {
		for (InventoryEntity e : inventory) {
			if (physicalEntityType.equals(e.getPhysicalEntityType())
					&& subtype.equals(e.getSubtype()))
				return e;
		}
		return null;
	}

	/**
	 * Finds a building site whose name starts with the given name,
	 * lower-cased and with spaces replaced by underscores.
	 * 
	 * @param name
	 * @return
	 */
	public InventoryEntity findBuildingSiteFor(String name) {
		// The name is normalised before matching, so "Training Field" becomes the prefix
		// "training_field".
		for (InventoryEntity e : inventory) {
			if ("Building Site".equals(e.getPhysicalEntityType())
					&& e.getName().startsWith(name.toLowerCase().replace(' ', '_'))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Fetch a stadium building site (*not* a building).
	 * @return
	 */
	public InventoryEntity findStadiumBuildingSite() {
		for (InventoryEntity e : inventory) {
			if ("Building Site".equals(e.getPhysicalEntityType())
					&& e.getName().startsWith("stadium_")) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the current Stadium Inventory item or a default stadium object.
	 * 
	 * @return
	 */
	public Stadium findStadium() {
		// Without a stadium entry a default is built: the getters below then report 0 seats, 1000
		// stands, seat price 0 and stand price 1 (opt1 to opt4).
		InventoryEntity stadium = findInventoryEntityByType("Stadium");
		if (stadium != null) {
			return new Stadium(stadium.getMapCopy());
		}
		Map<String, String> map = new HashMap<>();
		map.put("id", "0");
		map.put("pet", "Stadium");
		map.put("name", "Aschenplatz");
		map.put("opt1", "0");
		map.put("opt2", "1000");
		map.put("opt3", "0");
		map.put("opt4", "1");
		map.put("subtype", "1");
		return new Stadium(map);
	}

	/**
	 * Seat decay of the stadium.
	 * 
	 * @return
	 */
	public int findStadiumDecaySeats() {
		// Read from the stadium's "buildingtime" field.
		return findStadium().getInt("buildingtime");
	}

	/**
	 * Stand decay of the stadium.
	 * 
	 * @return
	 */
	public int findStadiumDecayStands() {
		// Read from the stadium's "workers" field.
		return findStadium().getInt("workers");
	}

	public int getStadiumSeats() {
		InventoryEntity stadium = findStadium();
		return stadium == null ? 0 : Integer.parseInt(stadium.get("opt1"));
	}

	public int getStadiumStands() {
		InventoryEntity stadium = findStadium();
		return stadium == null ? 0 : Integer.parseInt(stadium.get("opt2"));
	}

	public int getTicketPriceSeat() {
		InventoryEntity stadium = findStadium();
		return stadium == null ? 0 : Integer.parseInt(stadium.get("opt3"));
	}

	public int getTicketPriceStand() {
		InventoryEntity stadium = findStadium();
		return stadium == null ? 0 : Integer.parseInt(stadium.get("opt4"));
	}

	/**
	 * Case-sensitive substring match on entity names.
	 */
	public boolean hasInventoryItemWithNameContaining(String s) {
		for (InventoryEntity entity : inventory) {
			if (entity.getName().contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds opt1 of every Mascot and every activated Coach Pullover, ignoring counts; two mascots
	 * with 5 and 3 plus a pullover with 2 give 10.
	 */
	public int calcMascotBonus() {
		int marketingBonus = 0;
		for (InventoryEntity inventoryEntity : inventory) {
			if ("Mascot".equals(inventoryEntity.getPhysicalEntityType())) {
				int mBonus = Integer.parseInt(inventoryEntity.get("opt1"));
				marketingBonus += mBonus;
			}
			if ("Coach Pullover activated".equals(inventoryEntity.getPhysicalEntityType())) {
				int bonus = Integer.parseInt(inventoryEntity.get("opt1"));
				marketingBonus += bonus;
			}
		}
		return marketingBonus;
	}

	/**
	 * Returns true if player has an archivist in his inventory, false otherwise.
	 * 
	 * @return
	 */
	public boolean hasArchivist() {
		return findInventoryEntityByType("Archivist") != null;
	}
	
	public boolean hasCoach() {
		return findInventoryEntityByType("Coach") != null;
	}
	
	public boolean hasDebt() {
		return findInventoryEntityByType("Debt") != null;
	}


	public boolean hasKraken() {
		for (InventoryEntity e : inventory) {
			if (e.getName().contains("Oktopus")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A license counts only if opt4 is 0 or equals the subleague name, the opt2 expiry in epoch ms
	 * is still ahead, the name is "*" or the league name, and opt3 equals the league number.
	 */
	public boolean hasLeagueLicense(int league, String leaguename, String subleaguename) {
		for (InventoryEntity e : inventory) {
			if ("League License".equals(e.getPhysicalEntityType())) {
				int l = Integer.parseInt(e.get("opt3"));
				if (Integer.parseInt(e.get("opt4")) != 0 && !subleaguename.equals(e.get("opt4"))) {
					continue;
				}
				Date until = new Date(Long.parseLong(e.get("opt2")));
				if (until.before(new Date())) {
					continue;
				}
				if (!"*".equals(e.getName()) && !leaguename.equals(e.getName())) {
					continue;
				}
				if (l != league) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean hasScout() {
		return findInventoryEntityByType("Scout") != null;
	}
	
	/**
	 * Returns true if player has a tournament pass for the given tournament that has not expired yet.
	 * 
	 * @return
	 */
	public boolean hasTournamentPass(String tournamentSubtype) {
		// The pass must match on opt1, and its opt2 expiry in epoch ms must be later than now; an
		// expiry exactly equal to now counts as expired.
		for (InventoryEntity entity : inventory) {
			if (entity.getPhysicalEntityType().equals("Tournament Access Pass")) {
				if (tournamentSubtype.equals(entity.get("opt1"))) {
					// key matches
					Date until = new Date(Long.parseLong(entity.get("opt2")));
					if (until.after(new Date())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean hasTrainingCenter() {
		return findInventoryEntityByType("Training Center") != null;
	}
	
	public boolean hasTrainingField() {
		return findInventoryEntityByType("Training Field") != null;
	}

	public boolean hasActivePullover() {
		return findInventoryEntityByType("Coach Pullover activated") != null;
	}
	
	public boolean hasAssistantCoach() {
		return findInventoryEntityByType("Assistant Coach") != null;
	}
	
	public InventoryEntity getInventoryEntityById(long id) {
		for (InventoryEntity e : inventory) {
			if (e.getId()==id) {
				return e;
			}
		}
		return null;
	}
	
	public boolean hasTrainingRequirements() {
		return hasTrainingCenter() || hasTrainingField();
	}
	
	/**
	 * A one-month extension costs 14 whatever the league. League names compare case-insensitively,
	 * and unlisted leagues cost 0.
	 */
	public static int calcRookieContractUpgradeCost(String league,
			boolean extendedForOneMonth) {
		if (extendedForOneMonth) return 14;
		if ("silver".equalsIgnoreCase(league)) return 7;
		else if ("silver_specialist".equalsIgnoreCase(league)) return 7;
		else if ("gold".equalsIgnoreCase(league)) return 14;
		else if ("gold_specialist".equalsIgnoreCase(league)) return 14;
		else if ("platinum_specialist".equalsIgnoreCase(league)) return 58;
		return 0;
	}
	

	/**
	 * Calculates and returns the total amount of accumulated upkeep costs of all
	 * items where {@link AcceptedInventoryEntity#accepts(InventoryEntity)} returns
	 * true.
	 * 
	 * @param ae
	 * @return
	 */
	public long calcUpkeep(AcceptedInventoryEntity ae) {
		// Each accepted entry adds upkeep times count, so upkeep 50 with count 3 adds 150.
		int amount = 0;
		for (InventoryEntity e : inventory) {
			if (ae.accepts(e)) {
				amount += e.getInt("upkeep") * e.getCount();
			}
		}
		return amount;
	}
	
	/**
	 * Calculates and returns the total amount of accumulated upkeep costs.
	 * 
	 * @return
	 */
	public long calcTotalUpkeep() {
		int amount = 0;
		for (InventoryEntity e : inventory) {
			amount += e.getInt("upkeep") * e.getCount();
		}
		return amount;
	}

	/**
	 * Adds opt3 of every Player Contract once, ignoring counts.
	 */
	public long calcTotalSalary() {
		int amount = 0;
		for (InventoryEntity e : inventory) {
			if (e.getPhysicalEntityType().equals("Player Contract")) {
				amount += e.getOpt3();
			}
		}
		return amount;
	}

	/**
	 * Adds opt1 of every Campaign entry.
	 */
	public long calcTotalCampaignIncome() {
		int amount = 0;
		for (InventoryEntity e : inventory) {
			if (e.getPhysicalEntityType().equals("Campaign")) {
				amount += e.getOpt1();
			}
		}
		return amount;
	}
	
	/**
	 * Picks uniformly among all mascots, returning null when there are none.
	 */
	public InventoryEntity findRandomMascot() {
		List<InventoryEntity> mascots = new ArrayList<>();
		for (InventoryEntity e : inventory) {
			if ("Mascot".equals(e.getPhysicalEntityType())) {
				mascots.add(e);
			}
		}
		if (!mascots.isEmpty()) {
			return mascots.get(new Random().nextInt(mascots.size()));
		}
		return null;
	}

	/**
	 * Takes an int id, while getInventoryEntityById takes a long.
	 */
	public boolean contains(int id) {
		for (InventoryEntity e : inventory) {
			if (e.getId()==id) {
				return true;
			}
		}
		return false;
	}

	public InventoryEntity findById(int id) {
		for (InventoryEntity e : inventory) {
			if (e.getId()==id) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A contract belongs to the player whose id is stored in its opt1.
	 */
	public InventoryEntity findContractForPlayer(int playerId) {
		for (InventoryEntity e : inventory) {
			if ("Player Contract".equals(e.getPhysicalEntityType()) && e.getOpt1()==playerId) {
				return e;
			}
		}
		return null;
	}
}
