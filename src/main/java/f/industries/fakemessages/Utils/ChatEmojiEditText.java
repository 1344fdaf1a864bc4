/*
 * The emoji input of a chat bar. When the back key would close the keyboard and a
 * DismissKeyboardListener is set, the listener does it instead (closing the emoji panel too) and
 * the key goes no further.
 */
package f.industries.fakemessages.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.vanniktech.emoji.EmojiEditText;

public class ChatEmojiEditText extends EmojiEditText {
    private DismissKeyboardListener dismissKeyboardListener;

    public interface DismissKeyboardListener {
        void onDismissKeyboard();
    }

    public ChatEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandleDismissingKeyboard(DismissKeyboardListener listener) {
        dismissKeyboardListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && dismissKeyboardListener != null) {
            dismissKeyboardListener.onDismissKeyboard();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
