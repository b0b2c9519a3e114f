package com.cyrono.encodinglibrary.resolution;

/**
 * A frame size in landscape form (width &gt;= height). toString() gives "WIDTHxHEIGHT", e.g.
 * "1280x720"; that text is shown in the resolution dialog and stored as the chosen setting.
 */
public class ResolutionSize {
    public int width;
    public int height;

    /** For Gson. */
    public ResolutionSize() {
    }

    public ResolutionSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResolutionSize)) {
            return false;
        }
        ResolutionSize other = (ResolutionSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
