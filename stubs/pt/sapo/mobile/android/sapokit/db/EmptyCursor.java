// Stand-in for the maker's sapokit library (not served by any registry): a cursor with no rows.
package pt.sapo.mobile.android.sapokit.db;

import android.database.MatrixCursor;

public class EmptyCursor extends MatrixCursor {

    public EmptyCursor() {
        super(new String[0], 0);
    }
}
