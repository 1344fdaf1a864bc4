/*
 * Supplies a list of drawable resource ids to a grid, drawing each icon in a recycled row. The
 * icon at selectedIndex gets a blue background. selectedIndex is a public field set by the caller,
 * who must then call notifyDataSetChanged to repaint the grid. It starts at 0, so the first icon
 * is highlighted before any tap.
 */
package f.industries.fakemessages.Widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import f.industries.fakewhats.R;

import java.util.ArrayList;

public class IconWidgetAdapter extends ArrayAdapter {  
    private Context context; 
    private ArrayList<Integer> icons; 
	public int selectedIndex = 0;
  
    public IconWidgetAdapter(Context context, ArrayList<Integer> icons) { 
        super(context, 0, icons); 
        this.context = context; 
        this.icons = icons; 
    }  
    

    @Override 
    public int getCount() { 
        return icons.size(); 
    }  

    @Override 
    public Object getItem(int position) { 
        return getIcon(position); 
    }  


    public Integer getIcon(int position) { 
        return icons.get(position); 
    }  
 
    @Override 
    public View getView(int position,
						View convertView,
						final ViewGroup parent) { 
        if (convertView == null) { 
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            // Inflating with parent but attachToRoot false applies the row's layout parameters
            // without adding it to the grid, which the grid does itself.
            convertView = inflater.inflate(R.layout.icon_widget_list_row, parent, false); 
        } 
        
        ImageView imageView = convertView.findViewById(R.id.imgWidgetIcon);
		
        if(position == this.selectedIndex) {
			imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_Seen));
		} else {
			// Clearing the background removes a highlight that a recycled row may carry over from
			// its earlier position.
			imageView.setBackground(null);
		}
		
        imageView.setImageDrawable(ContextCompat.getDrawable(context, getIcon(position)));
		
        return convertView; 
    } 
}
