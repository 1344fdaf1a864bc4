/*
 * Shows a list dialog in which each row pairs an IconDialogItem's text with its icon. An
 * ArrayAdapter puts each item's toString into the stock select_dialog_item row. Its getView then
 * adds the item's icon, scaled and tinted gray, to the left of the text. The dialog's click
 * listener receives the tapped row index, which is also the index into the items array.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import f.industries.fakewhats.R;

/**
 * Helper class to showing an icon dialog, which is dialog that use an array of drawable as
 * navigation options.
 */
public class IconDialogHelper {
    /*
     Method to create AlertDialog of context that requesting this method with filled title and array of IconDialogItem
     and will open function onClick when its clicked.
     */
    public static void showIconDialog(final Context context, String title, final IconDialogItem[] items,
                                      DialogInterface.OnClickListener onClickListener)
    {
        //Simple adapter that used to adapt IconDialogItem array into select_dialog_item adapter.
        ArrayAdapter<IconDialogItem> adapter = new ArrayAdapter<IconDialogItem>(
                context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items)
        {
            // Runs for every row shown, so the icon bitmap is read, rescaled and tinted again on
            // each call, even when convertView is reused.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                //Now will get textview from select_dialog_item.xml
                View v = super.getView(position, convertView, parent);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);

                /* Scale the icon to 50x50 px and tint it gray.
                 */
                final Bitmap bitmap = ((BitmapDrawable)context.getResources()
                        .getDrawable(items[position].iconResId)).getBitmap();
                final Drawable iconDrawable = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(bitmap, 50, 50, true));
                // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the
                // gray color, so the source colors are lost.
                iconDrawable.setColorFilter(
                        new PorterDuffColorFilter(ContextCompat.getColor(context,
                                R.color.colorGrayIcon), PorterDuff.Mode.SRC_IN));

                // The icon goes in the left slot only. The padding set next is 5 dp rounded to
                // pixels: a density of 2.75 gives 13.75 + 0.5 = 14.25, cast to 14.
                textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

                //Set padding between final text and icon.
                textView.setCompoundDrawablePadding((int) ((5 *
                        context.getResources().getDisplayMetrics().density) + 0.5f));
                return v;
            }
        };

        // onClickListener receives the dialog and the tapped position, which indexes straight into
        // items.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, onClickListener)
                .show();
    }

    public static class IconDialogItem {
        public final int iconResId;
        public final String text;

        /**
         * iconResId is unboxed into the int field, so passing null throws NullPointerException.
         */
        public IconDialogItem(String text, Integer iconResId) {
            this.text = text;
            this.iconResId = iconResId;
        }

        /*
        Override toString because simple adapter will going to show string through toString method directly when
        its open dialog.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }
}
