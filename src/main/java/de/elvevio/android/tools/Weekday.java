package de.elvevio.android.tools;

public enum Weekday {
	MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

	/**
	 * 1 is Monday and 7 is Sunday, as KngCalendar.calcWeekday counts.
	 */
	public static Weekday byOrdinal(int dayOfWeek) {
		return values()[dayOfWeek - 1];
	}
}
