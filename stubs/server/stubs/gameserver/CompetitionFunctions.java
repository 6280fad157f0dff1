// Stand-in of the game server's functions for competition jobs: tournaments, leagues and cups (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class CompetitionFunctions {
	private CompetitionFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
