// Stand-in for MaterialStyledDialogs 2.1 (com.github.javiersantos:MaterialStyledDialogs), which is not
// served. Only the members the app calls. The dialog is a material-dialogs MaterialDialog whose custom
// view is a coloured header with the icon, then the title and the description.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {

    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {

        private final Context context;
        private Integer iconRes;
        private int headerColorRes;
        private CharSequence title;
        private CharSequence description;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private MaterialDialog.SingleButtonCallback positiveCallback;
        private MaterialDialog.SingleButtonCallback negativeCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(Integer iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            this.headerColorRes = colorRes;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositive(String text, MaterialDialog.SingleButtonCallback callback) {
            this.positiveText = text;
            this.positiveCallback = callback;
            return this;
        }

        public Builder setNegative(String text, MaterialDialog.SingleButtonCallback callback) {
            this.negativeText = text;
            this.negativeCallback = callback;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            this.positiveCallback = callback;
            return this;
        }

        public MaterialStyledDialog build() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .customView(buildView(), true)
                    .cancelable(cancelable)
                    .autoDismiss(true);
            if (positiveText != null) {
                builder.positiveText(positiveText);
            }
            if (positiveCallback != null) {
                builder.onPositive(positiveCallback);
            }
            if (negativeText != null) {
                builder.negativeText(negativeText);
            }
            if (negativeCallback != null) {
                builder.onNegative(negativeCallback);
            }
            return new MaterialStyledDialog(builder.build());
        }

        private LinearLayout buildView() {
            int pad = dp(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(context);
            // With no header colour set, the header gets no background in this stub, whereas
            // MaterialStyledDialogs falls back to the theme's primary colour.
            if (headerColorRes != 0) {
                header.setBackgroundColor(ContextCompat.getColor(context, headerColorRes));
            }
            if (iconRes != null) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconRes);
                header.addView(icon, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
            }
            root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                titleView.setPadding(pad, pad, pad, 0);
                root.addView(titleView);
            }
            if (description != null) {
                TextView descriptionView = new TextView(context);
                descriptionView.setText(description);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                descriptionView.setPadding(pad, pad / 2, pad, pad);
                root.addView(descriptionView);
            }
            return root;
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
