package pt.sapo.android.cloudpt.ui;

import android.app.Activity;

// Placeholder until its issue is resolved.
public class Uploads extends Activity {
}
