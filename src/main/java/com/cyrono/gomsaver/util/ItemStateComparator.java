package com.cyrono.gomsaver.util;

import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.data.MediaItem;

import java.util.Comparator;

/**
 * Items whose errorCode equals ErrorCode.NONE sort before all others; items within each group
 * compare equal.
 */
public class ItemStateComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem o1, MediaItem o2) {
        boolean error1 = o1.errorCode == ErrorCode.NONE.getCode();
        boolean error2 = o2.errorCode == ErrorCode.NONE.getCode();

        if (error1 && !error2) {
            return -1;
        } else if (!error1 && error2) {
            return 1;
        }
        return 0;
    }
}
