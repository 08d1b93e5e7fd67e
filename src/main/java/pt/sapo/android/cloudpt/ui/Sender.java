package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.view.View;

import org.aspectj.lang.JoinPoint;

// Placeholder until its issue is resolved.
public class Sender extends Activity {

	static final void upload_aroundBody30(Sender sender, View view, JoinPoint point) {
	}

	void uploadText(String fileName) throws java.io.IOException {
	}

	static final void uploadText_aroundBody36(Sender sender, String fileName, JoinPoint point) {
	}

	static final void updateTitle_aroundBody40(Sender sender, JoinPoint point) {
	}
}
