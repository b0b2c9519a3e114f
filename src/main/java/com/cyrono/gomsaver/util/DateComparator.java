package com.cyrono.gomsaver.util;

import com.cyrono.gomsaver.data.MediaItem;

import java.util.Comparator;

/**
 * Orders by expectedSize, largest first; no date is compared.
 */
public class DateComparator implements Comparator<MediaItem> {
  @Override
  public int compare(MediaItem i1, MediaItem i2) {
    if (i1.expectedSize > i2.expectedSize) {
      return -1;
    }
    if (i2.expectedSize > i1.expectedSize) {
      return 1;
    }
    return 0;
  }
}
