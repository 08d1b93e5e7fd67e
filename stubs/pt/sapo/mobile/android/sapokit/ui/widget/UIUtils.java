// Stand-in for the maker's sapokit library (not served by any registry): dialog helpers.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.DialogInterface;

public class UIUtils {

    /** A button listener that only dismisses its dialog. */
    public static DialogInterface.OnClickListener getDialogDismisser() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }
}
