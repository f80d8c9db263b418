// Stand-in for the Videoplaza video ad SDK's media file (the stand-in requestor never returns one).
package se.videoplaza.kit.model;

public interface MediaFile {
	String getUri();
}
