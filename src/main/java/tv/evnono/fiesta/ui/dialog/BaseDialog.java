/*
 * A plain Dialog subclass that adds no behaviour; its constructor and onCreate only pass through
 * to Dialog.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
