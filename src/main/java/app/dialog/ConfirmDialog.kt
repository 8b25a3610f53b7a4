/*
 * A dialog on dialog_menu_layout with a positive and a cancel button, set up through chained calls
 * that each return the same instance. Both constructors call setupView, which gives the positive
 * button confirm colours and wires both buttons to dismiss; the positive button runs the bound
 * action first. asWarning recolours the button afterwards, and bindConfirm and bindPositiveText
 * set the action and label.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import androidx.core.content.ContextCompat
import com.altatro.dict.util.JniApi
import com.altatro.eudic.R
import com.altatro.ting.widget.AppButton
import kotlinx.android.synthetic.main.dialog_menu_layout.*

class ConfirmDialog : Dialog {

    enum class AlertType {
        CONFIRM,
        WARNING

    }

    // Starts as a no-op, so without bindConfirm the positive button only dismisses.
    private var confirmAction: () -> Unit = {}

    private var alertType = AlertType.CONFIRM

    constructor(context: Context) : super(context, R.style.transparentDialog) {
        setupView(context)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        setupView(context)
    }

    private fun setupView(context: Context) {
        setContentView(R.layout.dialog_menu_layout)
        // Property initializers run before a secondary constructor body, so alertType is still
        // CONFIRM here and the confirm colours are always applied first.
        if (alertType == AlertType.CONFIRM) {
            btnPositive.setBackColor(ContextCompat.getColor(context, R.color.default_confirm))
            btnPositive.setBackColorPress(
                ContextCompat.getColor(
                    JniApi.appcontext,
                    R.color.default_confirm_press
                )
            )
        }
        // The action runs before dismiss, so it executes while the dialog is still showing.
        btnPositive.setOnClickListener {
            confirmAction()
            dismiss()
        }

        btnCancel.setOnClickListener {
            dismiss()
        }
    }

    // Replaces the confirm colours set during construction.
    fun asWarning(): ConfirmDialog {
        alertType = AlertType.WARNING
        btnPositive.setBackColor(ContextCompat.getColor(JniApi.appcontext, R.color.default_warning))
        btnPositive.setBackColorPress(
            ContextCompat.getColor(
                JniApi.appcontext,
                R.color.default_warning_press
            )
        )
        return this
    }

    // Each call overwrites the previous block, so only the last bound action runs.
    fun bindConfirm(block: () -> Unit): ConfirmDialog {
        this.confirmAction = block
        return this
    }

    fun bindPositiveText(txt: String): ConfirmDialog {
        btnPositive.text = txt
        return this
    }
}
