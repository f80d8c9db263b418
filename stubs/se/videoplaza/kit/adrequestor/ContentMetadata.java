// Stand-in for the Videoplaza video ad SDK's request metadata: no request is sent, so it keeps nothing.
package se.videoplaza.kit.adrequestor;

public class ContentMetadata {
	public void setCategory(String category) {
	}
}
