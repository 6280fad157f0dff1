package de.elvevio.android.kickitout.game;

/**
 * Makes up a team name, e.g. for the automatic registration.
 */
public interface TeamNameGenerator {
	String generate();
}
