// Stand-in for the Videoplaza video ad SDK's tracker: nothing is reported.
package se.videoplaza.kit.tracker;

import se.videoplaza.kit.model.Ad;
import se.videoplaza.kit.model.LinearCreative;

public class Tracker {
	public void track(Ad ad, String event) {
	}

	public void track(LinearCreative creative, String event) {
	}

	public void reportError(LinearCreative creative, String error) {
	}
}
