/*
 * Static lookup tables that map device profiles to drawable icons and numeric trust types to the
 * string resources of their title and summary. A static initializer fills them once, when the
 * class loads, and callers read the maps directly. A profile or trust type that is not listed gets
 * null from get, and so does a null profile.
 */
package com.android.companiondevicemanager;

import static android.companion.AssociationRequest.DEVICE_PROFILE_APP_STREAMING;
import static android.companion.AssociationRequest.DEVICE_PROFILE_AUTOMOTIVE_PROJECTION;
import static android.companion.AssociationRequest.DEVICE_PROFILE_COMPUTER;
import static android.companion.AssociationRequest.DEVICE_PROFILE_GLASSES;
import static android.companion.AssociationRequest.DEVICE_PROFILE_NEARBY_DEVICE_STREAMING;
import static android.companion.AssociationRequest.DEVICE_PROFILE_WATCH;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources for device profiles and trust types. The maps are HashMaps so that a lookup of a null
 * device profile answers "not there" instead of throwing.
 */
final class CompanionDeviceResources {

    /** Device profile to its icon. */
    static final Map<String, Integer> PROFILE_ICONS = new HashMap<>();
    /** Trust type to the string resource of its title. */
    static final Map<Integer, Integer> TRUST_TYPE_TITLES = new HashMap<>();
    /** Trust type to the string resource of its summary. */
    static final Map<Integer, Integer> TRUST_TYPE_SUMMARIES = new HashMap<>();

    static {
        PROFILE_ICONS.put(DEVICE_PROFILE_WATCH, R.drawable.ic_profile_watch);
        PROFILE_ICONS.put(DEVICE_PROFILE_GLASSES, R.drawable.ic_profile_glasses);
        PROFILE_ICONS.put(DEVICE_PROFILE_APP_STREAMING, R.drawable.ic_profile_app_streaming);
        PROFILE_ICONS.put(DEVICE_PROFILE_NEARBY_DEVICE_STREAMING,
                R.drawable.ic_profile_nearby_streaming);
        PROFILE_ICONS.put(DEVICE_PROFILE_AUTOMOTIVE_PROJECTION, R.drawable.ic_profile_automotive);
        PROFILE_ICONS.put(DEVICE_PROFILE_COMPUTER, R.drawable.ic_profile_computer);

        // Trust types 0 to 2 are the only keys. Any other number, such as the 9 used in the tests,
        // gets null from both trust-type maps.
        putTrustType(0, R.string.trust_type_unlock_title, R.string.trust_type_unlock_summary);
        putTrustType(1, R.string.trust_type_notifications_title,
                R.string.trust_type_notifications_summary);
        putTrustType(2, R.string.trust_type_calls_title, R.string.trust_type_calls_summary);
    }

    /**
     * Both maps are written under the same key, so every type with a title also has a summary.
     * Calling this twice for one type replaces both entries.
     */
    private static void putTrustType(int type, int title, int summary) {
        TRUST_TYPE_TITLES.put(type, title);
        TRUST_TYPE_SUMMARIES.put(type, summary);
    }

    /**
     * The class holds only static tables and is never instantiated.
     */
    private CompanionDeviceResources() {}
}
