/* Stand-in for uni-app's AbsVContainer (host program, not served): a component's parent. */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
