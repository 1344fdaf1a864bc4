/*
 * Shows a changelog dialog. onCreateDialog inflates a ChangeLogRecyclerView from its own layout
 * and sets it as the content of an AppCompat alert dialog titled "Changelog". The dialog has one
 * "Ok" button, which only dismisses it.
 */
package f.industries.fakemessages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import f.industries.fakewhats.R;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class DialogMaterialFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // The view is inflated with no parent because the alert dialog becomes its container
        // through setView.
        ChangeLogRecyclerView view = (ChangeLogRecyclerView) inflater.inflate(R.layout.changelog_fragment, null);

        // The style gives the dialog the app's AppCompat alert look instead of the default theme.
        AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);

        _builder.setTitle("Changelog").setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return _builder.create();

    }


}
