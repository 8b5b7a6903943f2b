package com.gartavio.sorcery;

import android.app.Activity;

/** The expansion file names, as the Play Store stores them in Android/obb/<package>/ */
class Obb {
	static String filename(Activity a) {
		SorceryApplication app = SorceryApplication.get(a);
		// For version 3 and package com.example.game this gives "main.3.com.example.game.obb".
		return "main." + app.obbVersion() + "." + app.getPackageName() + ".obb";
	}

	static boolean hasPatch(Activity a) {
		return SorceryApplication.get(a).hasPatch();
	}

	static String patchFilename(Activity a) {
		SorceryApplication app = SorceryApplication.get(a);
		return "patch." + app.patchVersion() + "." + app.getPackageName() + ".obb";
	}
}
