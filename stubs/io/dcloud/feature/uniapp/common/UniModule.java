/* Stand-in for uni-app's UniModule (host program, not served): a module, given its instance by the host. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
