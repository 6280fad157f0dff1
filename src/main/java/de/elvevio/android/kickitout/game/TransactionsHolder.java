/*
 * Fetches the team's recent transactions through the CacheableObjectHolder base and works out an
 * average income per match from the cached list. calcCashPerMatch only reads getCached and never
 * fetches.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class TransactionsHolder extends CacheableObjectHolder<List<Transaction>> {

	private static final int TRANSACTION_COUNT = 50;
	protected static TransactionsHolder instance;

	public static TransactionsHolder getInstance() {
		if (instance == null)
			instance = new TransactionsHolder();
		return instance;
	}

	@Override
	protected List<Transaction> fetchObject() throws ConnectivityException {
		// Requests transactions with the current login token, passing 0 and TRANSACTION_COUNT (50)
		// to the CSV web service.
		return TeamCsvWebservice.getInstance().getTeamTransactions(
				LoginTokenProvider.get(), 0, TRANSACTION_COUNT);
	}

	/**
	 * Sums the amounts of five income descriptions, matched case-insensitively, but counts only
	 * SALARY rows as matches. For example, SALARY 100, TICKET_SALES 50 and SALARY 200 give 350 / 2
	 * = 175, using integer division.
	 */
	public long calcCashPerMatch() {
		if (getCached() == null) return 0;
		long income = 0;
		int matches=0;
		for (Transaction tx : getCached()) {
			if ("SALARY".equalsIgnoreCase(tx.getDescr())) {
				income += tx.getAmount();
				matches++;
			}
			if ("TICKET_SALES".equalsIgnoreCase(tx.getDescr())) {
				income += tx.getAmount();
			}

			if ("MATCH_PAYOUT".equalsIgnoreCase(tx.getDescr())) {
				income += tx.getAmount();
			}
			
			if ("TOURNAMENT_PAYOUT".equalsIgnoreCase(tx.getDescr())) {
				income += tx.getAmount();
			}

			if ("ADDINCOME".equalsIgnoreCase(tx.getDescr())) {
				income += tx.getAmount();
			}

		}
		// With no SALARY rows the result is 0 even when other income exists, and this also avoids
		// dividing by zero.
		if (matches==0) return 0;
		
		return income/matches;
	}
}
