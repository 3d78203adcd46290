/* Stand-in for uni-app's AbsComponentData (host program, not served): a component's page data. */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
