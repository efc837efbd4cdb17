/*
 * Keeps the update starters in one list whose indices serve as request numbers; callers append
 * through the returned list and query membership and positions by name.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Update-request determinism: every update starter gets a fixed request number, its position
 * in the list of update requests.
 */
public class UpdateRequestDeterminism {
	private final List<String> updateRequests = new ArrayList<String>();

	/**
	 * @return The names of the update starters in numbering order; the list may be extended.
	 */
	public List<String> getUpdateRequests() {
		return updateRequests;
	}

	public boolean contains(String updateStarter) {
		return updateRequests.contains(updateStarter);
	}

	/**
	 * @return The request number of the update starter, -1 if it has none.
	 */
	public int getPos(String updateStarter) {
		// Numbers follow insertion order, so the first starter added gets 0; a duplicate keeps the
		// number of its first occurrence.
		return updateRequests.indexOf(updateStarter);
	}
}
