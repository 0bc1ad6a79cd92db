package com.example.truelike.util;

import android.content.Context;

/**
 * The one-key download run when the live view closes while the camera does not record: fetches
 * the event files not downloaded yet and tells how many came.
 */
public class CheckOneKeyFile extends OneKeyDownloadThread {

	public CheckOneKeyFile(Context context) {
		super(context, true);
	}
}
