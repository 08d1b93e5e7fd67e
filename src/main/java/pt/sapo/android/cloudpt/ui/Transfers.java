/*
 * Lists the pending transfers that a subclass's names returns and cancels them through its
 * cancelAll; the list is rebuilt on every resume and after a cancel.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.ListActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.List;

import pt.sapo.android.cloudpt.R;

/**
 * The pending transfers by file name, with a menu item that cancels them all.
 */
abstract class Transfers extends ListActivity {

	abstract List<String> names();

	abstract void cancelAll();

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only item, so any menu selection cancels all.
		menu.add(R.string.cancel_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		cancelAll();
		refresh();
		return true;
	}
}
