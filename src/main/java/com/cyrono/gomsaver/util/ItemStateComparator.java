/*
 * Orders items whose errorCode equals ErrorCode.NONE ahead of the rest; items within each group
 * compare as equal, so a stable sort keeps their existing order.
 */
package com.cyrono.gomsaver.util;

import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.data.MediaItem;

import java.util.Comparator;

public class ItemStateComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem item1, MediaItem item2) {
        boolean ok1 = item1.errorCode == ErrorCode.NONE.getCode();
        boolean ok2 = item2.errorCode == ErrorCode.NONE.getCode();

        if (ok1 && !ok2) {
            return -1;
        } else if (!ok1 && ok2) {
            return 1;
        }
        return 0;
    }
}
