/*
 * Remote screen for MediaPlayerService2. Each of the four buttons sends its own view id, which the
 * service's onStartCommand runs as previous, pause or resume, next, or close. The screen polls the
 * service's static current and state fields to redraw.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;

/** The player screen the notification opens: the current track's name and the player's controls. */
public class MediaPlayerUI2 extends Activity implements Runnable {

	private TextView name;
	private ImageButton pause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_remote_big);
		name = findViewById(android.R.id.text1);
		pause = findViewById(R.id.pause);
		for (int id : new int[] {R.id.previous, R.id.pause, R.id.next, R.id.close}) {
			findViewById(id).setOnClickListener(v -> startService(new Intent(this, MediaPlayerService2.class)
					.putExtra("id", v.getId()).putExtra("remote", true)));
		}
	}

	/** Shows the current track and state, again every second while on screen. */
	@Override
	public void run() {
		name.setText(Api.fileName(MediaPlayerService2.current));
		// Shows the pause icon while playing and the play icon when paused or stopped.
		pause.setImageResource(MediaPlayerService2.state == MediaPlayerService2.PlayerStates.STARTED
				? R.drawable.ic_media_pause : R.drawable.ic_media_play);
		// Runs again every 1000 ms; onPause removes the pending call so polling stops off screen,
		// and onResume starts it again.
		name.postDelayed(this, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		run();
	}

	@Override
	protected void onPause() {
		name.removeCallbacks(this);
		super.onPause();
	}
}
