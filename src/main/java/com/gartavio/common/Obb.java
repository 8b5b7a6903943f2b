package com.gartavio.common;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

/** Multiple places want to get the version and filesize, so encapsulate the logic */
class Obb {
	static int version(Activity a) {
		return GartavioApplication.get(a).obbVersion();
	}

	static long size(Activity a) {
		return GartavioApplication.get(a).obbSize();
	}
	
	static String filename(Activity a) {
		GartavioApplication app = GartavioApplication.get(a);
		// For version 3 and package com.example.game this gives "main.3.com.example.game.obb".
		return "main." + app.obbVersion() + "." + app.getPackageName() + ".obb";
	}
	
	static boolean isEmbedded(Context c) {
		// Very naive implementation.
		try {
			// True only when an asset named "main.ogg" can be opened.
			c.getAssets().open("main.ogg").close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
