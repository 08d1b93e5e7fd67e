/*
 * Shows a dialog that asks for a new name for the file described by a JSON object. newInstance
 * keeps the JSON as a string argument and the listener in a field. onCreateDialog pre-fills the
 * input with the file name taken from the path, then hands the unchanged JSON and the typed text
 * to the listener when the rename button is pressed.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.interfaces.OnRenameEventListener;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.ui.widget.UIUtils;

public class RenameDialogFragment extends DialogFragment {

    public OnRenameEventListener onRenameEventListener;

    public static RenameDialogFragment newInstance(JSONObject checked, OnRenameEventListener onRenameEventListener) {

        RenameDialogFragment frag = new RenameDialogFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the object is stored as text and parsed back in
        // getJsonObject.
        args.putString("checked", checked.toString());
        frag.setArguments(args);
        frag.onRenameEventListener = onRenameEventListener;

        return frag;
    }

    public JSONObject getJsonObject() {

        JSONObject checked;

        try {
            // A missing argument falls back to "{}", and a parse error also yields an empty
            // object, so callers always receive a non-null JSONObject.
            checked = new JSONObject(getArguments().getString("checked", "{}"));
        } catch (JSONException e) {
            checked = new JSONObject();
            e.printStackTrace();
        }

        return checked;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final JSONObject checked = getJsonObject();
        // A fragment the system recreates, e.g. on rotation, has no listener: its activity is it.
        if (onRenameEventListener == null) {
            // This cast throws ClassCastException if the hosting activity does not implement
            // OnRenameEventListener.
            onRenameEventListener = (OnRenameEventListener) getActivity();
        }

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.create_folder_dialog, null);

        // The inflated create-folder layout must contain a view with android.R.id.edit.
        final EditText input = root.findViewById(android.R.id.edit);
        input.setText(Api.fileName(Api.Fields.path.optString(checked)));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_name)
                .setView(root)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The text is passed exactly as typed, with no trimming or empty check,
                        // together with the original JSON captured when the dialog was created.
                        onRenameEventListener.onRename(checked, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, UIUtils.getDialogDismisser())
                .create();

        return dialog;
    }
}
