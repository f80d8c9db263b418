// Stand-in for the DENIVIP video library's media controller: the framework's one.
package ru.denivip.android.video;

import android.content.Context;

public class MediaController extends android.widget.MediaController {
	public MediaController(Context context) {
		super(context);
	}
}
