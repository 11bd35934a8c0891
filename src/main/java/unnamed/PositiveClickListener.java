/*
 * Handles the registration dialog's positive button by passing the trimmed email text to the
 * fragment's submit.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

//Set listener for the customized dialog

class PositiveClickListener extends RegisterDialogFragment.DialogClickListener
{
    final RegisterDialogFragment fragment;

    PositiveClickListener(RegisterDialogFragment fragment, Dialog dialog)
    {
        // DialogClickListener is an inner class of the fragment, so its constructor needs this
        // call qualified with the enclosing instance.
        fragment.super(dialog);

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        String mail = String.valueOf(fragment.emailInput.getText());
        fragment.submit(mail.trim());
    }
}
