package pt.sapo.android.cloudpt.utils;

// Placeholder until its issue is resolved.
public class CopyAndUploadContentUrisTask {

	public interface OnCopyTmpFilesTaskListener {
		void onTmpFilesCopied();
	}
}
