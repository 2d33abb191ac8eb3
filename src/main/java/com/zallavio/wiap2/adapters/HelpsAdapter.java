/*
 * Supplies the rows of a help list: one shared section header titled HELPS_TITLE, then help cells
 * showing a title and a short description. getView caches row views in the cells map under a key
 * built from position, id and the IsLast flag. It inflates a view on a miss and rebinds text,
 * typeface and background on every call.
 */
package com.zallavio.wiap2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.wiap2.R;
import com.zallavio.wiap2.application.WordsInAPic2;
import com.zallavio.wiap2.models.Help;

import java.util.HashMap;
import java.util.List;

public class HelpsAdapter extends ArrayAdapter <Help> {

    private Context context;
    private int resource;
    /**
     * Cache of row views keyed by cellKey, emptied entirely once it exceeds 40 entries; getView
     * never uses convertView.
     */
    private HashMap<String, RelativeLayout> cells =  new HashMap<String, RelativeLayout>() ;

    private Typeface fontTitanOne;

    public HelpsAdapter(Context context, int resource, List<Help> helps) {
        super(context, resource, helps);
        this.resource = resource;
        this.context = context;

        this.fontTitanOne = Typeface.createFromAsset(context.getAssets(),"fonts/TitanOne-Regular.ttf");
    }

    /**
     * getItemViewType returns 0 for the header and 1 for a help cell, which stays within this
     * count of two.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Help h = getItem(position);
        return h.IsHeader ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout cellView;

        final WordsInAPic2 wiap2 = (WordsInAPic2) this.context.getApplicationContext();

        Help h = getItem(position);

        String cellKey = "";

        if(h.IsHeader) {
            cellKey = "HEADER_CELL";
        }
        else {
            // For help 5 at position 2 that is not last the key is HELP_CELL_2_5_0, so a change in
            // position or IsLast inflates a new view.
            cellKey = "HELP_CELL_" + position + "_" + h.Id + "_" + (h.IsLast ? "1" : "0");
        }

        if (cells.size() > 40) {
            cells.clear();
        }
        // A miss inflates the header or help layout into a new RelativeLayout wrapper, which is
        // then cached and returned.
        if (cells.get(cellKey) == null) {
            cellView = new RelativeLayout(this.getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(inflater);

            if(h.IsHeader) {
                vi.inflate(R.layout.list_view_section_header_view, cellView, true);
            }
            else {
                vi.inflate(R.layout.help_item_view, cellView, true);
            }

            cells.put(cellKey, cellView);
        }
        else
        {
            cellView = cells.get(cellKey);
        }

        if(h.IsHeader) {
            TextView listViewSectionHeaderTitle = (TextView) cellView.findViewById(R.id.listViewSectionHeader_title);
            listViewSectionHeaderTitle.setTypeface(this.fontTitanOne);

            listViewSectionHeaderTitle.setText(wiap2.getString(R.string.HELPS_TITLE));
        }
        else {
            // The last help row gets its own background drawable; both branches set one, so a
            // cached view is never left with the other row kind's background.
            if (h.IsLast) {
                cellView.findViewById(R.id.help_container).setBackgroundResource(R.drawable.list_item_bg_last_white);
            } else {
                cellView.findViewById(R.id.help_container).setBackgroundResource(R.drawable.list_item_bg_white);
            }

            TextView helpTitle = (TextView) cellView.findViewById(R.id.help_title);
            helpTitle.setTypeface(this.fontTitanOne);

            helpTitle.setText(h.Title);

            TextView helpShortDescription = (TextView) cellView.findViewById(R.id.help_shortDescription);

            helpShortDescription.setText(h.ShortDescription);
        }

        return cellView;
    }

}
