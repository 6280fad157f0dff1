// Stand-in of the game server's functions for account jobs: register by hand, log in, terms, profile and settings (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

final class AccountFunctions {
	private AccountFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
	}
}
