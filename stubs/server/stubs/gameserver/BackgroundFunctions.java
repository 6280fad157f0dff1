// Stand-in of the game server's functions for background jobs: events, deep links, the widget (in-memory); not the real game server.
package stubs.gameserver;

import java.util.Map;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

final class BackgroundFunctions {
	/** Codes the office takes (from a QR code, kio://activate/<code>) and the cash each credits. */
	static final Map<String, Integer> OFFICE_CODES = Map.of("KIO-OFFICE-2026", 5000);

	private BackgroundFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		// the office with a code: a known code credits its cash (the client sends each link once)
		f.activators.put("Office", p -> {
			Team t = s.team(p);
			String code = Functions.v(p, "sv").trim();
			Integer cash = OFFICE_CODES.get(code);
			if (cash == null)
				return "0|0|0|0|";
			t.f.put("cash", Long.toString(Long.parseLong(t.f.get("cash")) + cash));
			s.addMessage(t, "RELOAD_INVENTORY", "", t.id(), true, "");
			return "1|0|0|0|";
		});
	}
}
