/*
 * Stand-in for the Axmol engine's edit box: a plain EditText.
 */
package dev.axmol.lib;

import android.content.Context;
import android.widget.EditText;

public class AxmolEditBox extends EditText {
    public AxmolEditBox(Context context) {
        super(context);
    }
}
