/*
 * Registers Robolectric shadows for TabHost and TabHost.TabSpec that override no method. These
 * replace the library's default TabHost shadow, while the ShadowViewGroup base still shadows
 * view-group behaviour.
 */
package dje073.android.audiorecorder;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow keeps tabs in a list and never puts their
 * indicators in the TabWidget; these empty shadows let the platform's TabHost run as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
