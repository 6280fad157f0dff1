// Stand-in of the game server's functions for social jobs: messages, buddies, clans, other teams, achievements, top lists (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class SocialFunctions {
	private SocialFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
