// Stand-in for the Videoplaza video ad SDK's ad (the stand-in requestor never returns one).
package se.videoplaza.kit.model;

import java.util.List;

public interface Ad {
	String getType();

	List<Object> getCreatives();
}
