/*
 * Plain holder for the views of one status page: header texts and image, a row of progress bars,
 * and the seen-by list with its adapter, plus the contact the page currently shows.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import java.util.ArrayList;

import f.industries.fakemessages.WhatsappManager.Conversation;

public class PageViewHolder {

    public Conversation contact = null;

    public TextView titleText;
    public TextView timeText;
    public TextView countText;
    public ImageView statusImage;

    public ArrayList<RoundCornerProgressBar> progressBars;
    public ListView listView;
    public StatusSeenByAdapter adapter;
}
