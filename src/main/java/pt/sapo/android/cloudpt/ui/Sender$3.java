package pt.sapo.android.cloudpt.ui;

import pt.sapo.android.cloudpt.utils.CopyAndUploadContentUrisTask;
import pt.sapo.mobile.android.sapokit.common.Log;

class Sender$3 implements CopyAndUploadContentUrisTask.OnCopyTmpFilesTaskListener {
    final Sender sender;
    
    Sender$3(final Sender sender) {
        this.sender = sender;
    }
    
    @Override
    public void onTmpFilesCopied() {
        Log.d("Sender", "Finish!");
        sender.finish();
    }
}
