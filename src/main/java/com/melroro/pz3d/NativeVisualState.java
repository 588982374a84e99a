/*
 * Reduces doors, door-type thumpables, windows, curtains and light switches to a short state name,
 * and anything else to default.
 */
package com.melroro.pz3d;

import zombie.iso.IsoObject;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoWindow;

// Maps an object's visible open/closed/broken/on/off state to a state name.
final class NativeVisualState {
	static String of(IsoObject object) {
		if (object instanceof IsoDoor door)
			return door.IsOpen() ? "open" : "closed";
		if (object instanceof IsoThumpable thumpable && thumpable.isDoor())
			return thumpable.IsOpen() ? "open" : "closed";
		// A smashed window reports broken or glassRemoved whatever its open flag, so open and
		// closed apply only to intact windows.
		if (object instanceof IsoWindow window)
			return window.isSmashed() ? (window.isGlassRemoved() ? "glassRemoved" : "broken")
				: (window.IsOpen() ? "open" : "closed");
		if (object instanceof IsoCurtain curtain)
			return curtain.IsOpen() ? "open" : "closed";
		if (object instanceof IsoLightSwitch lightSwitch)
			return lightSwitch.isActivated() ? "on" : "off";
		return "default";
	}

	private NativeVisualState() {}
}
