/*
 * Stand-in for androidx.appcompat's AppCompatDialog, which no registry here serves: a framework
 * Dialog with the (Context, theme) constructor that UpdateSheet uses.
 */
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;

public class AppCompatDialog extends Dialog {
    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
