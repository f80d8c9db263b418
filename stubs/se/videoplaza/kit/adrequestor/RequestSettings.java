// Stand-in for the Videoplaza video ad SDK's request settings: no request is sent, so it keeps nothing.
package se.videoplaza.kit.adrequestor;

public class RequestSettings {
	public void addInsertionPointType(String type) {
	}
}
