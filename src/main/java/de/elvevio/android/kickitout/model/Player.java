/*
 * Models one player as string key-value entries, with the id cached at construction and every
 * other field read from the map on each access. Placement on the pitch lives in positionX/Y/Z:
 * setPositionOnField writes coordinates with Z 0, removeFromField zeros X and Y and sets Z to 1,
 * and isSetup tests Z below 0.5. Quality is a number optionally followed by '+' signs, which drive
 * getQ, canImprove, trainingPossible and calcMaxImprove.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.io.Serializable;
import java.util.Map;

public class Player extends MapStoredEntity implements CsvDeserializable,
		Serializable {

	public static final String[] KEYS = new String[] { "id", "name", "firstname",
			"countryCode", "health", "quality", "playerPosition", "look", "foot",
			"age", "goals", "matches", "lastTransferFee", "currentTransferFee",
			"positionX", "positionY", "positionZ", "teamId", "specialist",
			"teamName", "color1", "color2", "inDays", "value", "salary",
			"notforsale", "face", "auctionFactor", "opt1", "opt2", "opt3"};
	/**
	 * Cached from "id" in the constructor; stays 0 when the map is null.
	 */
	private int id = 0;

	public Player(Map<String, String> map) {
		super(map);
		if (map != null) {
			this.id = getInt("id");
		}
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	/***
	 * @return the (internal) unique id of this player.
	 */
	public int getId() {
		return id;
	}

	public long getLastTransferFee() {
		return getLong("lastTransferFee");
	}

	public String[] getFace() {
		String face = get("face");
		if (face == null)
			return null;
		// Splits the comma-separated face entry; a missing entry yields null instead of an array.
		return TextUtils.split(face, ",");
	}

	public int getQ() {
		// Strips every '+' before parsing, so "45++" gives 45; results below 1, including the "0"
		// default from getQuality, are raised to 1.
		int q = Integer.parseInt(getQuality().replace("+", ""));
		if (q < 1)
			q = 1;
		return q;
	}

	public String getQuality() {
		return get("quality") == null ? "0" : get("quality");
	}

	public int getInDays() {
		return get("inDays") == null ? 9999 : getInt("inDays");
	}

	public int getHealth() {
		return getInt("health");
	}

	public long getCurrentTransferFee() {
		return getLong("currentTransferFee");
	}

	public int getAuctionFactor() {
		return getInt("auctionFactor");
	}

	public String getName() {
		return get("name") == null ? "" : get("name");
	}

	public String getFoot() {
		return get("foot");
	}

	public String getSpecialist() {
		return get("specialist");
	}

	public boolean isSuperstitious() {
		return "SUPERSTITIOUS".equals(get("specialist"));
	}

	public boolean isHeaderSpecialist() {
		return "HEADER".equals(get("specialist"));
	}

	public boolean isCrossingSpecialist() {
		return "CROSSING".equals(get("specialist"));
	}

	public boolean isCatSpecialist() {
		return "CAT".equals(get("specialist"));
	}
	
	public String getPersonality() {
		return get("opt3");
	}

	public boolean isManToManMarkerSpecialist() {
		return "MAN_TO_MAN_MARKER".equals(get("specialist"));
	}

	public int getAge() {
		return getInt("age");
	}

	public double getPositionX() {
		return get("positionX") != null ? Double.parseDouble(get("positionX")) : 0;
	}

	public double getPositionY() {
		return get("positionY") != null ? Double.parseDouble(get("positionY")) : 0;
	}

	public double getPositionZ() {
		// Unlike X and Y, Z also treats the literal "null" as 0, so an unset Z counts as placed in
		// isSetup.
		return get("positionZ") != null && !"null".equals(get("positionZ")) ? Double
				.parseDouble(get("positionZ")) : 0;
	}

	public String getPlayerPosition() {
		return get("playerPosition");
	}

	public Vector2 getPositionOnField() {
		return new Vector2(getPositionX(), getPositionY());
	}

	public void setPositionOnField(Vector2 position) {
		this.put("positionX", Double.toString(position.x));
		this.put("positionY", Double.toString(position.y));
		this.put("positionZ", Double.toString(0));
	}

	public void removeFromField() {
		this.put("positionX", Double.toString(0));
		this.put("positionY", Double.toString(0));
		this.put("positionZ", Double.toString(1));
	}

	public boolean isSetup() {
		// 0.5 separates the two stored markers, 0 when placed and 1 when removed.
		return getPositionZ() < 0.5d;
	}

	public String toSetupString() {
		return get("id") + ";" + getPositionOnField().toStringRaw();
	}

	public int getSalary() {
		return getInt("salary");
	}

	public long getTransferFee() {
		// Reads the "value" entry, while setTransferFee writes "currentTransferFee", so the two
		// accessors use different keys.
		return getLong("value");
	}

	public int getGoals() {
		return getInt("goals");
	}

	public int getMatches() {
		return getInt("matches");
	}

	public int getTeamId() {
		if (get("teamId") == null) {
			return 0;
		} else {
			return getInt("teamId");
		}
	}

	private int getLook() {
		return getInt("look");
	}

	public void setTransferFee(long fee) {
		this.put("currentTransferFee", Long.toString(fee));
	}

	public boolean trainingPossible() {
		// Requires exactly 100 health and at least one '+' in the quality string.
		return (getHealth() == 100 && getQuality().contains("+"));
	}

	public int calcResigningAge() {
		// From 38 on the resigning age is fixed at 39; younger players get 35 plus look modulo 5,
		// e.g. look 12 gives 35 + 2 = 37.
		if (getAge() >= 38) {
			return 39;
		} else {
			return 35 + getLook() % 5;
		}
	}

	public int getCareer() {
		// Years left before resigning; age 30 with resigning age 37 gives 7.
		return (calcResigningAge() - getAge());
	}

	public boolean resignsNextBirthday() {
		// True when the next birthday reaches the resigning age, e.g. age 36 with resigning age
		// 37; the age check also covers 38 and older.
		return calcResigningAge() <= getAge() + 1 || getAge() >= 38;
	}

	public String getFirstname() {
		return get("firstname");
	}

	public void updateQAndHealth(String quality, String health) {
		put("quality", quality);
		put("health", health);
	}

	public boolean isNotForSale() {
		// Only the string "1" marks the player as not for sale; any other value means for sale.
		return "1".equalsIgnoreCase(get("notforsale"));
	}

	public String getPlayerClass() {
		// Walks the Settings thresholds upward: the first class whose maximum Q is at least getQ
		// wins, and anything above the third threshold falls into the fourth class.
		if (getQ() <= Settings.PLAYER_CLASS_MAX_Q[0]) {
			return Settings.PLAYER_CLASSES[0];
		} else if (getQ() <= Settings.PLAYER_CLASS_MAX_Q[1]) {
			return Settings.PLAYER_CLASSES[1];
		} else if (getQ() <= Settings.PLAYER_CLASS_MAX_Q[2]) {
			return Settings.PLAYER_CLASSES[2];
		} else {
			return Settings.PLAYER_CLASSES[3];
		}
	}

	public boolean canImprove() {
		return getQuality().contains("+");
	}

	public String toString() {
		return "P" + getId() + ":" + getName();
	}

	public String calcMaxImprove() {
		// Checks the longest '+' run first, since "+++" also contains "++" and "+".
		if (getQuality().contains("+++")) {
			return ">20";
		} else if (getQuality().contains("++")) {
			return "11-20";
		} else if (getQuality().contains("+")) {
			return "1-10";
		} else {
			return "";
		}
	}

	public String getFirstnameAbbrAndName() {
		// An empty first name gives just the name; first name "Ab" and name "Cd" give "A. Cd".
		// getFirstname must not return null here.
		return (getFirstname().length() > 0 ? getFirstname().charAt(0) + ". " : "")
				+ getName();
	}

	public void setAuctionFactor(int auctionFactor) {
		this.put("auctionFactor", Integer.toString(auctionFactor));
	}

	public boolean isMotivator() {
		return "MOTIVATOR".equals(getSpecialist());
	}

	public boolean isCounterAce() {
		return "COUNTER_ACE".equals(getSpecialist());
	}

	public boolean isPlaymaker() {
		return "PLAYMAKER".equals(getSpecialist());
	}

	public boolean isHammer() {
		return "HAMMER".equals(getSpecialist());
	}

	public int calcMinutesUntilFullHealth() {
		if (getHealth() == 100) {
			return 0;
		} else {
			// Five minutes per missing health point: health 80 gives (100 - 80) * 5 = 100 minutes.
			return (100 - getHealth()) * 5;
		}
	}

	public boolean isDefender() {
		return "WING_BACK".equals(getPlayerPosition())
				|| "CENTER_BACK".equals(getPlayerPosition());
	}

	public int getBoost() {
		return getOpt1()!=null?getInt("opt1"):0;
	}
	
	public long getBoostValidity() {
		return getOpt2()!=null?getLong("opt2"):0;
	}
	
	public int getEffBoost() {
		// The boost counts only while it is non-zero and its opt2 expiry is non-zero and not yet
		// past System.currentTimeMillis; otherwise 0.
		if (getBoost()==0 
				|| getBoostValidity()==0 
				|| getBoostValidity()<System.currentTimeMillis())
			return 0;
		return getBoost();
	}
	
	public String getOpt1() {
		return get("opt1");
	}
	
	public String getOpt2() {
		return get("opt2");
	}
}
