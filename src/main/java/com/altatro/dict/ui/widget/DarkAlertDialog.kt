/*
 * Shows a dialog built from a custom layout with two buttons; each button reports the choice to
 * the supplied callback and then closes the dialog.
 */
package com.altatro.dict.ui.widget

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.altatro.eudic.R

class DarkAlertDialog(context: Context, val buttonCallback: ButtonCallback) :
        AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_dark_alert_dialog)

        // These lookups work only after setContentView. If the layout lacks a button, the nullable
        // result leaves that button without a listener.
        val btnHold: Button? = findViewById(R.id.btn_alert_hold)
        btnHold?.setOnClickListener {
            buttonCallback.onSave()
            dismiss()
        }

        val btnDelete: Button? = findViewById(R.id.btn_alert_delete)
        btnDelete?.setOnClickListener {
            buttonCallback.onDelete()
            dismiss()
        }
    }

    interface ButtonCallback {
        fun onSave()
        fun onDelete()
    }

}
