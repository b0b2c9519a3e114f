/*
 * Receives each tagged background step's outcome: success, or failure with an error code.
 */
package com.cyrono.gomsaver.cloud.gdrive;

import com.cyrono.gomsaver.base.ErrorCode;

public interface TaskListener {
	void onError(int tag, ErrorCode error);
	void onSuccess(int tag);
}
