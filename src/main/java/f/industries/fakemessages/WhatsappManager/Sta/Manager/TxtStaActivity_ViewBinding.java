/*
 * Wires a TxtStaActivity to its layout. The constructor looks up required views by id into the
 * activity's fields and attaches click listeners that call sendNewSta, changeFontType and
 * changeBgColor. Each lookup fails at once if the id is absent from source, naming the field or
 * method in the error. unbind undoes all of this by clearing the fields and detaching the
 * listeners, and it may run only once per binding.
 */
package f.industries.fakemessages.WhatsappManager.Sta.Manager;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import f.industries.fakemessages.Utils.AutoResizeEmojiEditText;
import f.industries.fakewhats.R;

public class TxtStaActivity_ViewBinding implements Unbinder {
	private TxtStaActivity target;
	
	private View sendStaView;
	private View changeFontTypeView;
	private View changeBgColorView;
	
	public TxtStaActivity_ViewBinding(TxtStaActivity target, View source) {
		this.target = target;
		
		target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
		target.lytOptions = Utils.findRequiredViewAsType(source, R.id.lytOptions, "field 'lytOptions'", LinearLayout.class);
		target.txtNewSta = Utils.findRequiredViewAsType(source, R.id.txtNewSta, "field 'txtNewSta'", AutoResizeEmojiEditText.class);
		View sendView = Utils.findRequiredView(source, R.id.btnSendSta, "field 'btnSendSta' and method 'sendNewSta'");
		target.btnSendSta = Utils.castView(sendView, R.id.btnSendSta, "field 'btnSendSta'", ImageView.class);
		sendStaView = sendView;
		// The debouncing listener lets rapid repeated taps trigger sendNewSta once rather than
		// several times.
		sendView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.sendNewSta();
			}
		});
		target.btnToggleEmoji = Utils.findRequiredViewAsType(source, R.id.btnToggleEmoji, "field 'btnToggleEmoji'", ImageView.class);
		View fontTypeView = Utils.findRequiredView(source, R.id.btnChangeFontType, "field 'btnChangeFontType' and method 'changeFontType'");
		target.btnChangeFontType = Utils.castView(fontTypeView, R.id.btnChangeFontType, "field 'btnChangeFontType'", ImageView.class);
		changeFontTypeView = fontTypeView;
		fontTypeView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.changeFontType();
			}
		});
		// btnChangeBgColor has no field on the activity; its view is kept only in
		// changeBgColorView so that unbind can detach its listener.
		View bgColorView = Utils.findRequiredView(source, R.id.btnChangeBgColor, "method 'changeBgColor'");
		changeBgColorView = bgColorView;
		bgColorView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.changeBgColor();
			}
		});
	}
	
	@Override
	public void unbind() {
		TxtStaActivity target = this.target;
		// A second call finds target already null and throws instead of passing silently.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;
		
		target.rootView = null;
		target.lytOptions = null;
		target.txtNewSta = null;
		target.btnSendSta = null;
		target.btnToggleEmoji = null;
		target.btnChangeFontType = null;
		
		// Detaching the listeners drops their references to the old target, so the views no longer
		// reach the activity.
		sendStaView.setOnClickListener(null);
		sendStaView = null;
		changeFontTypeView.setOnClickListener(null);
		changeFontTypeView = null;
		changeBgColorView.setOnClickListener(null);
		changeBgColorView = null;
	}
}
