package pt.sapo.android.cloudpt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.mobile.android.sapokit.ui.widget.UIUtils;

class Sender$2 implements Runnable {
    final Sender sender;
    
    Sender$2(final Sender sender) {
        this.sender = sender;
    }
    
    @Override
    public void run() {
        final View root = LayoutInflater.from(sender).inflate(R.layout.create_folder_dialog, null);
        final EditText input = (EditText)root.findViewById(android.R.id.edit);
        new AlertDialog.Builder(sender).setTitle(R.string.file_name).setView(root).setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                final String fileName = input.getText().toString();
                if (Api.validFileName(fileName)) {
                    try {
                        sender.uploadText(fileName);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(sender, sender.getString(R.string.invalid_file_name, fileName), 1).show();
                }
            }
        }).setNegativeButton(R.string.cancel, UIUtils.getDialogDismisser()).create().show();
    }
}
