/*
 * Sorts MediaItems by expectedSize in descending order, returning -1, 0 or 1 from direct
 * comparisons rather than a difference, so no overflow can occur.
 */
package com.cyrono.gomsaver.util;

import com.cyrono.gomsaver.data.MediaItem;

import java.util.Comparator;

/**
 * Orders by expectedSize, largest first.
 */
public class ExpectedSizeComparator implements Comparator<MediaItem> {
  @Override
  public int compare(MediaItem item1, MediaItem item2) {
    if (item1.expectedSize > item2.expectedSize) {
      return -1;
    }
    if (item2.expectedSize > item1.expectedSize) {
      return 1;
    }
    return 0;
  }
}
