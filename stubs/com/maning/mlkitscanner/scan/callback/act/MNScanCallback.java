/* Stand-in for the scanner library's MNScanCallback (not served): how the scanner screen ended. */
package com.maning.mlkitscanner.scan.callback.act;

import android.content.Intent;

public interface MNScanCallback {
    void onActivityResult(int resultCode, Intent data);
}
