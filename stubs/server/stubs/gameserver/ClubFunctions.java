// Stand-in of the game server's functions for club jobs: stadium, inventory, shop, packs, promotions, finances (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class ClubFunctions {
	private ClubFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
