// Stand-in of the game server's functions for squad and player jobs: line-up, players, training, academy, coach (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class SquadFunctions {
	private SquadFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
