package com.cyrono.gomsaver.base;

public enum ErrorCode {
    NONE(0),
    NOT_SUPPORT_MEDIA_FILE(100),
    NOT_AVAILIABLE_MEMORY(101),
    NOT_AVAILIABLE_STORAGE_QUOTA(102),
    NOT_AVAILIABLE_CONNECTION_ABORT(103),
    NOT_SUPPORT_SD_CARD(104);

    int code;
    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns error when it is a declared constant. For any other value, including null, it returns
     * NOT_SUPPORT_MEDIA_FILE.
     */
    public static ErrorCode resolveError(ErrorCode error) {
        ErrorCode out = NOT_SUPPORT_MEDIA_FILE;
        for (ErrorCode errorCode : values()) {
            if (errorCode == error) {
                out = errorCode;
                break;
            }
        }

        return out;
    }
}
