/*
 * Runs when the backup-password input dialog closes; only a positive click passes the typed text
 * to ActivityState.exportBackup, which then asks where the backup should go.
 */
package it.valrevan.main;

import unnamed.DialogListener;
import unnamed.InputDialog;

public final class BackupSaveListener implements DialogListener {
    final MainActivity.ActivityState state;

    public BackupSaveListener(MainActivity.ActivityState activityState) {
        this.state = activityState;
    }

    @Override
    public final void onResult(Object o) {
        InputDialog dialog = (InputDialog) o;
        if (dialog.isPositiveClicked()) {
            MainActivity.ActivityState.exportBackup(this.state, dialog.getInput());
        }
    }
}
