// Stand-in of the game server's functions for background jobs: events, deep links, the widget (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class BackgroundFunctions {
	private BackgroundFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
