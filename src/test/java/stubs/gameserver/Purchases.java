// Test control, kept among the tests: what only a paid purchase gives (the stand-in itself never grants a pack).
package stubs.gameserver;

import java.util.HashMap;

public final class Purchases {
	private Purchases() {
	}

	/** The team owns count more of the pack (AccountFunctions.PACKS id), as if it had paid for them. */
	public static void addPack(String token, int id, int count) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			AccountFunctions.packs.computeIfAbsent(s.teamsByToken.get(token).id(), k -> new HashMap<>()).merge(id, count, Integer::sum);
		}
	}
}
