// Stand-in of the game server's functions for match jobs: friendlies, before the match, the match result (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class MatchFunctions {
	private MatchFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
