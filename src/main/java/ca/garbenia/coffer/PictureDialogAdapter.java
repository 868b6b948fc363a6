/*
 * Feeds a list of option rows, each an icon beside a title, into a ListView; UserAppsBaseAdapter
 * uses it for its download-choice dialog. Row position doubles as item id, and the titles and
 * images arrays are read by the same index, so the caller's click handler maps positions back to
 * its own list of options.
 */
package ca.garbenia.coffer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.garbenia.coffer.free.R;

public class PictureDialogAdapter extends BaseAdapter {
    private static final String TAG = "PictureDialogAdapter";

    private Context context;
    private LayoutInflater inflater;
    private ListView pictureSelectionLV;
    String[] entryTitles;
    int[] entryImages;
    SharedPreferences mSharedPreferences;

    /**
     * entryTitles and entryImages are paired by index; getCount follows entryTitles, so
     * entryImages must be at least as long or getView will go out of bounds.
     */
    PictureDialogAdapter(Context context, ListView pictureSelectionLV, String[] entryTitles, int[] entryImages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.pictureSelectionLV = pictureSelectionLV;
        this.entryTitles = entryTitles;
        this.entryImages = entryImages;
        this.mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return entryTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return entryTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call instead of reusing view, then fills its text and image from
     * the position's entries.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View rowView;
        rowView = inflater.inflate(R.layout.picture_dialog_row, viewGroup, false);
        TextView lineText;
        ImageView ivLinePicture;
        
        lineText = (TextView) rowView.findViewById(R.id.tv_picture_selection_method);

        ivLinePicture = (ImageView) rowView.findViewById(R.id.iv_picture_selection_method);

        // Populates each row with appropriate information
        lineText.setText(entryTitles[position]);
        ivLinePicture.setImageResource(entryImages[position]);
        
        return rowView;

    }

    public void triggerToastMessage(String toastMessage) {
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }
}
