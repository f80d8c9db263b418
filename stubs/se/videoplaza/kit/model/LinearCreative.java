// Stand-in for the Videoplaza video ad SDK's video creative (the stand-in requestor never returns one).
package se.videoplaza.kit.model;

import java.util.List;

public interface LinearCreative {
	List<Object> getMediaFiles();

	String getClickThroughUri();
}
