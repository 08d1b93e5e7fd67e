package pt.sapo.android.cloudpt.utils;

import android.content.Context;

// Placeholder until its issue is resolved.
public class UncaughtFileUploader {

	public UncaughtFileUploader(Context context) {
	}
}
