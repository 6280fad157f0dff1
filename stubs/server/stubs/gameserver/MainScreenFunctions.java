// Stand-in of the game server's functions for main screen jobs: status and news, calendar, challenges, coach actions (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class MainScreenFunctions {
	private MainScreenFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
