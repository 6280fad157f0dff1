/*
 * Wraps one match event stored as string key-value entries, with the event id cached when the
 * event is built. The kind of event sits in the single "type" entry, and each isX predicate tests
 * it against one fixed literal, so at most one predicate holds for a given event. Numeric fields
 * are parsed on every call, and the text can carry two ';'-separated parts read by getPart1 and
 * getPart2.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class MatchEvent extends MapStoredEntity implements CsvDeserializable {

	private long id;

	/**
	 * Key list handed out by getSerializationKeys for every instance.
	 */
	public static final String[] KEYS = new String[] { "id", "minute", "type", "sourceId", "targetId", "text" };

	public MatchEvent(Map<String, String> map) {
		super(map);
		// The id is cached from the map only when one is given; with a null map it keeps its
		// default of 0.
		if (map != null) {
			id = getLong("id");
		}
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	public int getMinute() {
		// Parsed on every call; a null or non-numeric "minute" value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(get("minute"));
	}

	public boolean isGoal() {
		// Calling equals on the literal keeps every type predicate null-safe: a missing type just
		// yields false.
		return "GOAL".equals(get("type"));
	}

	public boolean isPrestige() {
		return "PRESTIGE".equals(get("type"));
	}

	public boolean isBonus() {
		return "BONUS".equals(get("type"));
	}

	public boolean isPayout() {
		return "PAYOUT".equals(get("type"));
	}

	public boolean isSalary() {
		return "SALARY".equals(get("type"));
	}

	public boolean isVisitors() {
		return "VISITORS".equals(get("type"));
	}

	public boolean isTicketSales() {
		return "TICKETSALES".equals(get("type"));
	}

	public boolean isAddIncome() {
		return "ADDINCOME".equals(get("type"));
	}

	public boolean isPenaltyShootout() {
		return "PENALTYSHOOTOUT".equals(get("type"));
	}

	public boolean isKickoff() {
		return "KICKOFF".equals(get("type"));
	}

	public boolean isExtratime() {
		return "EXTRATIME".equals(get("type"));
	}

	public boolean isFinalWhistle() {
		return "FINALWHISTLE".equals(get("type"));
	}

	public boolean isHalftime() {
		return "HALFTIME".equals(get("type"));
	}

	public boolean isStats() {
		return "STATS".equals(get("type"));
	}

	public boolean isQualities() {
		return "QUALITIES".equals(get("type"));
	}

	public boolean isNotSetup() {
		return "NOTSETUP".equals(get("type"));
	}

	public String getText() {
		return get("text");
	}

	public long getSourceId() {
		String v = get("sourceId");
		// Both a null value and the literal string "null" map to 0, so 0 means no source id; any
		// other text must parse as a long.
		return v != null && !v.equals("null") ? Long.parseLong(v) : 0;
	}

	public long getTargetId() {
		String v = get("targetId");
		// Same handling as getSourceId: an absent or "null" entry gives 0.
		return v != null && !v.equals("null") ? Long.parseLong(v) : 0;
	}

	public boolean isHeader() {
		return "HEADER".equals(get("type"));
	}

	public boolean isHammer() {
		return "HAMMER".equals(get("type"));
	}

	public boolean isPass() {
		return "PASS".equals(get("type"));
	}

	public boolean isTactics() {
		return "TACTICS".equals(get("type"));
	}

	public boolean isShot() {
		return "SHOT_ON_GOAL".equals(get("type"));
	}

	public String getPart1() {
		// Splits the text on ';' and returns the first piece; for text "A;B" this yields "A".
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
		splitter.setString(getText());
		return splitter.next();
	}

	public String getPart2() {
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
		splitter.setString(getText());
		// The first piece is read and dropped so that the second next() returns the second piece;
		// for "A;B" the result is "B".
		splitter.next();
		return splitter.next();

	}

	public boolean isHomeFlags() {
		return "HOME_FLAGS".equals(get("type"));
	}

	public boolean isCatDefends() {
		return "CAT".equals(get("type"));
	}

	public boolean isCoachAction() {
		return "COACH_ACTION".equals(get("type"));
	}

	public boolean isCoachXp() {
		return "COACH_XP".equals(get("type"));
	}

	public boolean isCounterattack() {
		return "COUNTERATTACK".equals(get("type"));
	}

	public boolean isCrossing() {
		return "CROSSING".equals(get("type"));
	}

	public boolean isCorner() {
		return "CORNER".equals(get("type"));
	}

	public boolean isFreekick() {
		return "FREEKICK".equals(get("type"));
	}

	public boolean isPenalty() {
		return "PENALTY".equals(get("type"));
	}

	public boolean isInjury() {
		return "INJURY".equals(get("type"));
	}

	public boolean isAnalysis() {
		return "ANALYSIS".equals(get("type"));
	}

	public boolean isSubstitution() {
		return "SUBSTITUTION".equals(get("type"));
	}
}
