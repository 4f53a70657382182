/*
 * Feeds a list view with the files in the download folder, one row per file with name, size in MB,
 * an icon chosen by extension, last-modified time and a checkbox. getListAndSort rebuilds the list
 * from disk, sorts it by the current sortRule and clears the selection, so setSortRule only takes
 * effect on the next call to it. Ticked files collect in checkedFileList, which getCheckedFileList
 * hands to the caller.
 */
package tv.caja.downlaoder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListFileAdapter extends BaseAdapter {


    private String folderPath = Common.FOLDER_PATH;
    private Context mContext;
    /**
     * Sort order: 0 newest first, 1 oldest first, 2 largest first, 3 smallest first.
     */
    private int sortRule = 0;

    private ArrayList<File> fileList = new ArrayList<File>(); // display in list
    /**
     * Holds each ticked file at most once; rows are rebuilt from it, so it is the only record of
     * the selection.
     */
    private ArrayList<File> checkedFileList = new ArrayList<File>();

    /**
     * The list is loaded before iconMap exists, which works because icons are only looked up in
     * getView.
     */
    public ListFileAdapter(Context c) {
        this.mContext = c;
        getListAndSort();
        makeIconMap();
    }

    HashMap<String, Integer> iconMap;

    /**
     * Keys are lowercase extensions including the dot; a later put replaces an earlier one, so
     * ".ogg" and ".3gp" end up with the video icon, not the music one.
     */
    private void makeIconMap() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put(".apk", R.drawable.icon_apk);

        iconMap.put(".pdf", R.drawable.icon_pdf);

        iconMap.put(".mp3", R.drawable.icon_music);
        iconMap.put(".3gp", R.drawable.icon_music);
        iconMap.put(".aa", R.drawable.icon_music);
        iconMap.put(".aac", R.drawable.icon_music);
        iconMap.put(".aax", R.drawable.icon_music);
        iconMap.put(".wma", R.drawable.icon_music);
        iconMap.put(".wav", R.drawable.icon_music);
        iconMap.put(".aiff", R.drawable.icon_music);
        iconMap.put(".ogg", R.drawable.icon_music);

        iconMap.put(".flac", R.drawable.icon_music);
        iconMap.put(".alac", R.drawable.icon_music);


        iconMap.put(".jpg", R.drawable.icon_image);
        iconMap.put(".tif", R.drawable.icon_image);
        iconMap.put(".gif", R.drawable.icon_image);
        iconMap.put(".png", R.drawable.icon_image);
        iconMap.put(".jpeg", R.drawable.icon_image);
        iconMap.put(".exif", R.drawable.icon_image);
        iconMap.put(".bmp", R.drawable.icon_image);
        iconMap.put(".webp", R.drawable.icon_image);
        iconMap.put(".bpg", R.drawable.icon_image);
        iconMap.put(".ppm", R.drawable.icon_image);
        iconMap.put(".pgm", R.drawable.icon_image);
        iconMap.put(".pbm", R.drawable.icon_image);
        iconMap.put(".pnm", R.drawable.icon_image);
        iconMap.put(".heif", R.drawable.icon_image);
        iconMap.put(".bat", R.drawable.icon_image);

        iconMap.put(".webm", R.drawable.icon_video);
        iconMap.put(".mkv", R.drawable.icon_video);
        iconMap.put(".flv", R.drawable.icon_video);
        iconMap.put(".vob", R.drawable.icon_video);
        iconMap.put(".ogv", R.drawable.icon_video);
        iconMap.put(".ogg", R.drawable.icon_video);
        iconMap.put(".gifv", R.drawable.icon_video);
        iconMap.put(".mng", R.drawable.icon_video);
        iconMap.put(".avi", R.drawable.icon_video);
        iconMap.put(".wmv", R.drawable.icon_video);
        iconMap.put(".mov", R.drawable.icon_video);
        iconMap.put(".rm", R.drawable.icon_video);
        iconMap.put(".amv", R.drawable.icon_video);
        iconMap.put(".mp4", R.drawable.icon_video);
        iconMap.put(".m4p", R.drawable.icon_video);
        iconMap.put(".m4v", R.drawable.icon_video);
        iconMap.put(".mpg", R.drawable.icon_video);
        iconMap.put(".mpeg", R.drawable.icon_video);
        iconMap.put(".mpe", R.drawable.icon_video);
        iconMap.put(".m4v", R.drawable.icon_video);
        iconMap.put(".3gp", R.drawable.icon_video);


    }

    @Override
    public int getCount() {

        return fileList.size();
    }

    /**
     * Rows are addressed by position in fileList only; no item object or id is exposed.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored, so checkbox state
        // lives only in checkedFileList and is restored from it below.
        View row = inflater.inflate(R.layout.row_item, viewGroup, false);
        final File file = fileList.get(i);
        String currentFileName = file.getName();

        TextView tvItem = (TextView) row.findViewById(R.id.tvFileName);
        tvItem.setText(currentFileName);

        TextView tvFileSize = (TextView) row.findViewById(R.id.tvFileSize);

        // Bytes to megabytes with two decimals, e.g. 1572864 bytes gives "1.50 MB"; String.format
        // uses the default locale, so the separator may be a comma.
        String strFileSize = String.format("%.2f", file.length() / 1024.0f / 1024.0f) + " MB";
        tvFileSize.setText(strFileSize);

        // files without an extension fall back to the generic icon
        int dotIndex = currentFileName.lastIndexOf('.');
        String fileExtention = dotIndex >= 0 ? currentFileName.substring(dotIndex) : "";
        Integer iconFileRes;
        // Text from the last dot is used, e.g. "clip.final.MP4" gives ".MP4", lowercased to ".mp4"
        // for the video icon; unknown extensions get icon_file.
        if (iconMap.containsKey(fileExtention.toLowerCase())) {
             iconFileRes = iconMap.get(fileExtention.toLowerCase());
        } else {
            iconFileRes = R.drawable.icon_file;
        }

        ImageView ivFileIcon = (ImageView) row.findViewById(R.id.ivFileIcon);
        ivFileIcon.setBackground(mContext.getResources().getDrawable(iconFileRes));


        Date lastModDate = new Date(file.lastModified());

        // Gives a 12-hour time with an AM/PM marker, using the default locale's month names.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        String formattedDateString = formatter.format(lastModDate);

        TextView tvLastModified = (TextView) row.findViewById(R.id.tvLastModified);
        tvLastModified.setText(formattedDateString);

        final CheckBox cbDelete = (CheckBox) row.findViewById(R.id.cbDelete);
        // The state is restored before the listener is attached, so restoring does not call
        // checkChange.
        cbDelete.setChecked(checkedFileList.contains(file));
        cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkChange(file, b);
            }


        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updates the selection first, then flips the box; setChecked also fires the
                // listener with the same value, which checkChange ignores because the file is
                // already added or removed.
                checkChange(file, !cbDelete.isChecked());
                cbDelete.setChecked(!cbDelete.isChecked());
            }
        });

        return row;
    }

    /**
     * Adds only when ticked and absent, removes only when unticked and present, so repeated calls
     * with one value change nothing.
     */
    private void checkChange(File file, boolean b) {
        if (b && !checkedFileList.contains(file)) {
            checkedFileList.add(file);
        } else if (!b && checkedFileList.contains(file)) {
            checkedFileList.remove(file);
        }
    }

    public List<File> getCheckedFileList() {

        // Returns the live list, not a copy: caller changes affect the adapter, and the next
        // getListAndSort empties it.
        return checkedFileList;
    }

    public void setSortRule(int sortRule) {
        this.sortRule = sortRule;
    }

    public List<File> getListAndSort() {
        fileList = new ArrayList<File>();

        // Every reload drops the whole selection, including files that are still present.
        if (checkedFileList != null)
            checkedFileList.removeAll(checkedFileList);
        File directory = new File(folderPath);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        // listFiles returns null when the folder is missing or unreadable, leaving the list empty.
        if (fList != null) {
            for (File file : fList) {
                fileList.add(file);
            }
        }
        // Unknown rule values compare every pair as equal, so the stable sort leaves the listFiles
        // order untouched.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                int ret = 0;

                if (sortRule == 0) {
                    // Equal values give 0, so files with the same time or size keep their order.
                    ret = Long.compare(t1.lastModified(), file.lastModified());

                } else if (sortRule == 1) {
                    ret = Long.compare(file.lastModified(), t1.lastModified());
                } else if (sortRule == 2) {
                    ret = Long.compare(t1.length(), file.length());
                } else if (sortRule == 3) {
                    ret = Long.compare(file.length(), t1.length());
                }

                return ret;
            }
        });

        // This is the list the adapter displays; the view still needs notifyDataSetChanged to show
        // it.
        return fileList;
    }
}
